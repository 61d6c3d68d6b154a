/*
 * Result of /multilang/updateTerm: the numbers updated and the failures.
 */
package kd.bos.service.metadata.multilangapi.result;

import java.io.Serializable;
import java.util.List;

public class MultiLangUpdateResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as null because the field has no initializer, so callers must check for null until
	 * setSuccess runs.
	 */
	private List<String> success;

	/**
	 * Each entry pairs a failed form number with its message; this list is also null until it is
	 * set.
	 */
	private List<ErrorInfo> fail;

	public List<String> getSuccess() {
		return success;
	}

	public void setSuccess(List<String> success) {
		this.success = success;
	}

	public List<ErrorInfo> getFail() {
		return fail;
	}

	public void setFail(List<ErrorInfo> fail) {
		this.fail = fail;
	}
}
