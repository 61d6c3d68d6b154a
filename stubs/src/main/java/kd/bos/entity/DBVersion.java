/*
 * Stand-in for the host's platform database version: the stored version of T_BAS_VERSION.
 */
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBVersion {
  public static String getVer() {
    return DB.query(DBRoute.meta, "select FDBVERSION from T_BAS_VERSION where FID = 1", rs -> rs.next() ? rs.getString(1) : null);
  }
}
