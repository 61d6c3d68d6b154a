/*
 * Stand-in for the host's KSQL translator: translates the KSQL forms that the DB stand-in handles
 * into H2 (type 0); the stand-in knows no other dialect.
 */
package kd.bos.ksql;

import kd.bos.db.DB;

public class TransUtil {
  public static String translate(String ksql, int dbType) {
    if (dbType != 0) {
      throw new UnsupportedOperationException("no KSQL translation for " + DbType.getName(dbType));
    }
    return DB.translate(ksql);
  }
}
