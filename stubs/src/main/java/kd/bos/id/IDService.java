/*
 * Stand-in for the host's id service: ids from the DB stand-in's global sequence.
 */
package kd.bos.id;

import kd.bos.db.DB;

public class IDService {
  private static final IDService INSTANCE = new IDService();

  public static IDService get() {
    return INSTANCE;
  }

  public long genLongId() {
    return DB.genGlobalLongId();
  }
}
