/*
 * The outcome of an upgrade plugin hook around a SQL script: success, the plugin's log, its error
 * text and the error level ("error" stops the deploy). An old-style plugin answers with a map of
 * the same keys; no map, or a map without "success", means success.
 */
package kd.bos.service.upgrade;

import java.io.Serializable;
import java.util.Map;

public class UpgradeResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean success = true;
	private String log;
	private String errorInfo;
	private String el;

	public UpgradeResult() {
	}

	public UpgradeResult(Map<String, Object> resultMap) {
		if (resultMap != null) {
			Object ok = resultMap.get("success");
			this.success = ok == null || Boolean.parseBoolean(String.valueOf(ok));
			this.log = (String) resultMap.get("log");
			this.errorInfo = (String) resultMap.get("errorInfo");
			this.el = (String) resultMap.get("el");
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getEl() {
		return el;
	}

	public void setEl(String el) {
		this.el = el;
	}
}
