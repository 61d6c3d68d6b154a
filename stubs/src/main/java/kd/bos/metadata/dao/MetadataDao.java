/*
 * Stand-in for the host's design-metadata access: form designs are rows of t_meta_formdesign.
 */
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataDao {
  /** The id of the design of that number, or null. */
  public static String getIdByNumber(String number, MetaCategory category) {
    return DB.query(DBRoute.meta, "SELECT fid FROM t_meta_formdesign WHERE fnumber = ?", new Object[] { number },
        rs -> rs.next() ? rs.getString(1) : null);
  }
}
