/*
 * Stand-in for the host's app metadata cache: an app's number by its id, from T_META_BIZAPP.
 */
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
  public static String getAppNumberById(String appId) {
    return DB.query(DBRoute.meta, "select FNUMBER from T_META_BIZAPP where FID = ?", new Object[] { appId },
        rs -> rs.next() ? rs.getString(1) : null);
  }
}
