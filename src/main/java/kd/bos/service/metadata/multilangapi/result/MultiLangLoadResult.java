/*
 * Result holder for loaded MultiLangInfo entries, failed ErrorInfo entries and a map of SqlStruct
 * values keyed by string, all stored as passed.
 */
package kd.bos.service.metadata.multilangapi.result;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.multilang.MultiLangInfo;

public class MultiLangLoadResult implements Serializable{
	private static final long serialVersionUID = 720287846655192804L;

	private List<MultiLangInfo> success;
	private Map<String,SqlStruct> sql;
	private List<ErrorInfo> fail;


	/**
	 * Parameters come in the order success, fail, sql, which differs from the field declarations,
	 * so callers must pass the map last.
	 */
	public MultiLangLoadResult(List<MultiLangInfo> success, List<ErrorInfo> fail, Map<String, SqlStruct> sql) {
		this.success = success;
		this.fail = fail;
		this.sql=sql;
	}
	public List<MultiLangInfo> getSuccess() {
		return success;
	}
	public void setSuccess(List<MultiLangInfo> success) {
		this.success = success;
	}
	public List<ErrorInfo> getFail() {
		return fail;
	}
	public void setFail(List<ErrorInfo> fail) {
		this.fail = fail;
	}

	public Map<String, SqlStruct> getSql() {
		return sql;
	}

	public void setSql(Map<String, SqlStruct> sql) {
		this.sql = sql;
	}

}
