/*
 * Result holder that pairs the MultiLangFileInfo entries that succeeded with ErrorInfo entries for
 * the failures. The constructor stores both lists as passed, and the setters can replace either
 * one later.
 */
package kd.bos.service.metadata.multilangapi.result;

import java.io.Serializable;
import java.util.List;

import kd.bos.service.metadata.multilangapi.model.MultiLangFileInfo;

public class MultiLangBuildResult implements Serializable {
	private static final long serialVersionUID = 1954181369303979119L;

	private List<MultiLangFileInfo> success;
	private List<ErrorInfo> fail;

	public MultiLangBuildResult(List<MultiLangFileInfo> success, List<ErrorInfo> fail) {
		this.success = success;
		this.fail = fail;
	}

	public List<MultiLangFileInfo> getSuccess() {
		return success;
	}

	public void setSuccess(List<MultiLangFileInfo> success) {
		this.success = success;
	}

	public List<ErrorInfo> getFail() {
		return fail;
	}

	public void setFail(List<ErrorInfo> fail) {
		this.fail = fail;
	}
}
