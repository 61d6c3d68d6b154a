/*
 * SQL templates that write the language rows of a table: the delete and insert statements and the
 * columns of their parameters, in order.
 */
package kd.bos.service.metadata.multilangapi.result;

import java.io.Serializable;
import java.util.List;

public class SqlStruct implements Serializable {
	private static final long serialVersionUID = 1L;

	private String deleteSql;

	private String insertSql;

	private List<String> columns;

	private List<String> delColumns;

	public String getDeleteSql() {
		return deleteSql;
	}

	public void setDeleteSql(String deleteSql) {
		this.deleteSql = deleteSql;
	}

	public String getInsertSql() {
		return insertSql;
	}

	public void setInsertSql(String insertSql) {
		this.insertSql = insertSql;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public List<String> getDelColumns() {
		return delColumns;
	}

	public void setDelColumns(List<String> delColumns) {
		this.delColumns = delColumns;
	}
}
