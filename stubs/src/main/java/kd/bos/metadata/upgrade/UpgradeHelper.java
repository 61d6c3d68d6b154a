/*
 * Stand-in for the host's upgrade helper. The stand-in keeps one set of tables for every upgrade
 * strategy (no pre-upgrade or gray copies), so a table or entity type stays as it is.
 */
package kd.bos.metadata.upgrade;

import kd.bos.dataentity.metadata.IDataEntityType;

public class UpgradeHelper {
  public static String getTableName(String table, UpgradeStrategy strategy) {
    return table;
  }

  public static IDataEntityType getDataEntityType(IDataEntityType type, UpgradeStrategy strategy) {
    return type;
  }
}
