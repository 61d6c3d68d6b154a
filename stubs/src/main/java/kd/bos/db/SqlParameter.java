/*
 * Stand-in for the host's SQL parameter of kd.bos.db: a name, a java.sql.Types code and a value.
 */
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
  public SqlParameter(String name, int dbType, Object value) {
    super(name, dbType, value);
  }
}
