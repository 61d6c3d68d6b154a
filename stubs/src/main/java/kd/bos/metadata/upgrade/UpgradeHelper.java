/*
 * Stand-in for the host's upgrade helper. A pre-upgrade works on copies of the metadata tables
 * (the table name with "_PRE") while they exist: PREPARE makes and fills them, COMPLETED copies
 * them back and drops them (see UpgradeTableWriter and PreUpgradeTableDataSync). Every other
 * strategy uses the tables themselves. An entity type stays as it is.
 */
package kd.bos.metadata.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UpgradeHelper {
  /** The tables that a pre-upgrade works on in copies. */
  public static final List<String> PRE_UPGRADE_TABLES = Arrays.asList("T_META_FORMDESIGN", "T_META_FORMDESIGN_L", "T_META_ENTITYDESIGN",
      "T_META_ENTITYDESIGN_L", "T_META_BIZUNITRELFORM", "T_META_MENURUNTIME", "T_META_EXT_JAR");

  public static String getTableName(String table, UpgradeStrategy strategy) {
    boolean copied = strategy instanceof PreUpgradeStrategy && PRE_UPGRADE_TABLES.contains(table.toUpperCase())
        && DB.exitsTable(DBRoute.meta, getPreUpgradeTableName(table));
    return copied ? getPreUpgradeTableName(table) : table;
  }

  public static String getPreUpgradeTableName(String table) {
    return table.toUpperCase() + "_PRE";
  }

  public static IDataEntityType getDataEntityType(IDataEntityType type, UpgradeStrategy strategy) {
    return type;
  }
}
