/*
 * Stand-in for the host's SQL builder: SQL text with its parameters, appended piece by piece;
 * appendIn adds a blank and "field in (?, ...)" with one parameter per value (a false condition for none).
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
  private final StringBuilder sql = new StringBuilder();
  private final List<Object> params = new ArrayList<>();

  public SqlBuilder append(String text, Object... values) {
    sql.append(text);
    Collections.addAll(params, values);
    return this;
  }

  public SqlBuilder appendIn(String field, Object[] values) {
    return appendIn(field, Arrays.asList(values));
  }

  public SqlBuilder appendIn(String field, Collection<?> values) {
    sql.append(' ');
    if (values.isEmpty()) {
      sql.append("1 = 0");
      return this;
    }
    sql.append(field).append(" in (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(")");
    params.addAll(values);
    return this;
  }

  public String getSql() {
    return sql.toString();
  }

  public Object[] getParams() {
    return params.toArray();
  }
}
