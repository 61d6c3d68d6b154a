/*
 * Stand-in for the host's cache of entity rows of a table. The stand-in caches no rows, so there is
 * nothing to remove.
 */
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
  public DataEntityCacheManager(String tableName) {
  }

  public void removeByDt() {
  }
}
