/*
 * Stand-in for the host's SQL parameter of this package: a value bound to a "?" of a statement,
 * with or without a name and java.sql.Types code.
 */
package kd.bos.db;

import java.sql.Types;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
  public SqlParameter(Object value) {
    this(null, Types.OTHER, value);
  }

  public SqlParameter(String name, int dbType, Object value) {
    super(name, dbType, value);
  }
}
