/*
 * Stand-in for the host's SQL parameter: one value bound to a "?" of a statement.
 */
package kd.bos.db;

public class SqlParameter {
  private final Object value;

  public SqlParameter(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
