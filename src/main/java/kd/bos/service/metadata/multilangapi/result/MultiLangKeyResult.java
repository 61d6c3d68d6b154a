/*
 * Result holder that pairs the ResIdKeyInfo entries that succeeded with ErrorInfo entries for the
 * failures. The constructor keeps both lists exactly as passed, and the setters can swap either
 * one out afterwards.
 */
package kd.bos.service.metadata.multilangapi.result;

import java.io.Serializable;
import java.util.List;

import kd.bos.service.metadata.multilangapi.model.ResIdKeyInfo;

public class MultiLangKeyResult  implements Serializable {


	private 	static final long serialVersionUID = 3836741510144718358L;

	private List<ResIdKeyInfo> success;
	private List<ErrorInfo> fail;

	public MultiLangKeyResult(List<ResIdKeyInfo> success, List<ErrorInfo> fail) {
		this.success = success;
		this.fail = fail;
	}

	public List<ResIdKeyInfo> getSuccess() {
		return success;
	}

	public void setSuccess(List<ResIdKeyInfo> success) {
		this.success = success;
	}

	public List<ErrorInfo> getFail() {
		return fail;
	}

	public void setFail(List<ErrorInfo> fail) {
		this.fail = fail;
	}
}
