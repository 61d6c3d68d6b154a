/*
 * Stand-in for the host's query filter: a property, a compare operator and a value, joined with
 * further filters by and/or (which change this filter and return it). The stand-in ORM turns it
 * into SQL on the entity's table: a property path such as group.number is the column group_number.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.stub.EntityStore;

public class QFilter {
  private final String property;
  private final String cp;
  private final Object value;
  private final List<Object[]> nested = new ArrayList<>();

  public QFilter(String property, String cp, Object value) {
    this.property = property;
    this.cp = cp.trim().toLowerCase();
    this.value = value;
  }

  public QFilter and(QFilter filter) {
    nested.add(new Object[] { "AND", filter });
    return this;
  }

  public QFilter or(QFilter filter) {
    nested.add(new Object[] { "OR", filter });
    return this;
  }

  public String getProperty() {
    return property;
  }

  public String getCP() {
    return cp;
  }

  public Object getValue() {
    return value;
  }

  /** The SQL condition, with its values added to params in order. */
  public String toSql(List<Object> params) {
    String column = EntityStore.column(property);
    String sql;
    if (cp.equals("is null") || cp.equals("is not null")) {
      sql = column + " " + cp.toUpperCase();
    } else if (cp.equals("in") || cp.equals("not in")) {
      Collection<?> values = value instanceof Collection ? (Collection<?>) value
          : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
      StringBuilder marks = new StringBuilder();
      for (Object v : values) {
        marks.append(marks.length() == 0 ? "?" : ",?");
        params.add(EntityStore.sqlValue(v));
      }
      sql = values.isEmpty() ? (cp.equals("in") ? "1=0" : "1=1") : column + " " + cp.toUpperCase() + " (" + marks + ")";
    } else {
      params.add(EntityStore.sqlValue(value));
      sql = column + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
    }
    for (Object[] join : nested) {
      sql = "(" + sql + " " + join[0] + " " + ((QFilter) join[1]).toSql(params) + ")";
    }
    return sql;
  }
}
