/*
 * Stand-in for the host's upgrade helper. A pre-upgrade works on copies of the metadata tables
 * (the table name with "_PRE") while they exist: PREPARE makes and fills them, COMPLETED copies
 * them back and drops them (see UpgradeTableWriter and PreUpgradeTableDataSync). A gray deploy of
 * an app group works on the group's copies of the design and runtime tables (made by
 * GrayMetaTableCreator, released by GrayDeployMetadataWriter). Every other strategy uses the tables
 * themselves. An entity type stays as it is.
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

  /** The design and runtime tables that a gray deploy works on in the copies of its app group. */
  public static final List<String> GRAY_TABLES = Arrays.asList("T_META_FORMDESIGN", "T_META_FORMDESIGN_L", "T_META_ENTITYDESIGN",
      "T_META_ENTITYDESIGN_L", "T_META_BIZAPP", "T_META_BIZCLOUD", "BOS_FORMMETA", "BOS_APPMETA");

  public static String getTableName(String table, UpgradeStrategy strategy) {
    if (strategy instanceof GrayUpgradeStrategy && GRAY_TABLES.contains(table.toUpperCase())) {
      return getGrayTableName(table, ((GrayUpgradeStrategy) strategy).getAppGroup());
    }
    boolean copied = strategy instanceof PreUpgradeStrategy && PRE_UPGRADE_TABLES.contains(table.toUpperCase())
        && DB.exitsTable(DBRoute.meta, getPreUpgradeTableName(table));
    return copied ? getPreUpgradeTableName(table) : table;
  }

  public static String getPreUpgradeTableName(String table) {
    return table.toUpperCase() + "_PRE";
  }

  /** The app group's copy of a design table: T_META_FORM_<group> of t_meta_formdesign, T_META_FORM_L_<group> of its language rows... */
  public static String getGrayTableName(String table, String appGroup) {
    return table.toUpperCase().replace("DESIGN", "") + "_" + appGroup.toUpperCase();
  }

  public static IDataEntityType getDataEntityType(IDataEntityType type, UpgradeStrategy strategy) {
    return type;
  }
}
