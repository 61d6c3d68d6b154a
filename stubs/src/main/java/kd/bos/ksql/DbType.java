/*
 * Stand-in for the host's KSQL dialect names; type 0 is KSQL itself.
 */
package kd.bos.ksql;

public class DbType {
  public static String getName(int type) {
    return type == 0 ? "KSQL" : kd.bos.db.DBType.values()[type].name();
  }
}
