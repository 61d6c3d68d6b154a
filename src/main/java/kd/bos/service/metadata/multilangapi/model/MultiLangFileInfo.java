/*
 * The language files built for one form: its number and the file content per locale id.
 */
package kd.bos.service.metadata.multilangapi.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MultiLangFileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String number;

	private Map<String, String> fileContent = new HashMap<>();

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Map<String, String> getFileContent() {
		return fileContent;
	}

	public void setFileContent(Map<String, String> fileContent) {
		this.fileContent = fileContent;
	}
}
