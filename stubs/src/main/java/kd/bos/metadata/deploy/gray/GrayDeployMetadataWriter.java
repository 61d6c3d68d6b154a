/*
 * Stand-in for the host's writer of gray-release metadata of an app group. A gray deploy writes its
 * design rows, and its rebuild the runtime rows, into the group's copies of the tables
 * (UpgradeHelper.getGrayTableName, such as T_META_FORM_<group> of t_meta_formdesign). releaseGray
 * backs up the live rows that the gray rows replace (by id, and language for language rows) into
 * <copy>_BAK and puts the gray rows in their place; dropGrayTable and dropGrayBackTable drop the copies and the backups.
 */
package kd.bos.metadata.deploy.gray;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.upgrade.UpgradeHelper;

public class GrayDeployMetadataWriter {
  private final String appGroup;

  public GrayDeployMetadataWriter(String appGroup) {
    this.appGroup = appGroup;
  }

  public void releaseGray() {
    for (String table : UpgradeHelper.GRAY_TABLES) {
      String gray = UpgradeHelper.getGrayTableName(table, appGroup);
      if (DB.exitsTable(DBRoute.meta, gray)) {
        String key = table.startsWith("BOS_") ? "id" : "fid";
        String replaced = " t where exists (select 1 from " + gray + " g where g." + key + " = t." + key
            + (table.endsWith("_L") ? " and g.flocaleid = t.flocaleid)" : ")");
        DB.execute(DBRoute.meta, "create table if not exists " + gray + "_BAK as select * from " + table + " where 1 = 0", null);
        DB.execute(DBRoute.meta, "insert into " + gray + "_BAK select * from " + table + replaced, null);
        DB.execute(DBRoute.meta, "delete from " + table + replaced, null);
        DB.execute(DBRoute.meta, "insert into " + table + " select * from " + gray, null);
      }
    }
  }

  public void dropGrayTable() {
    drop("");
  }

  public void dropGrayBackTable() {
    drop("_BAK");
  }

  private void drop(String suffix) {
    for (String table : UpgradeHelper.GRAY_TABLES) {
      DB.execute(DBRoute.meta, "drop table if exists " + UpgradeHelper.getGrayTableName(table, appGroup) + suffix, null);
    }
  }
}
