/*
 * Stand-in for the host's SQL builder: SQL text with its parameters; appendIn adds
 * "column IN (?, ...)" for the values.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
  private final StringBuilder sql = new StringBuilder();
  private final List<Object> params = new ArrayList<>();

  public SqlBuilder append(String text, Object... values) {
    sql.append(text);
    params.addAll(Arrays.asList(values));
    return this;
  }

  public SqlBuilder appendIn(String column, Object[] values) {
    sql.append(' ').append(column).append(" IN (");
    for (int i = 0; i < values.length; i++) {
      sql.append(i == 0 ? "?" : ", ?");
      params.add(values[i]);
    }
    sql.append(values.length == 0 ? "NULL)" : ")");
    return this;
  }

  public String getSql() {
    return sql.toString();
  }

  public Object[] getParams() {
    return params.toArray();
  }
}
