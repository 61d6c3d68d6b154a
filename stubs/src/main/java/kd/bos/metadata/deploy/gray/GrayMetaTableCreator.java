/*
 * Stand-in for the host's creator of the gray-release metadata tables of an app group: createTable
 * makes the group's empty copies of the design tables (UpgradeHelper.GRAY_TABLES), where a gray
 * deploy writes its design rows (see GrayDeployMetadataWriter). The stand-in has no all-app gray.
 */
package kd.bos.metadata.deploy.gray;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.upgrade.UpgradeHelper;

public class GrayMetaTableCreator {
  private final String appGroup;

  public GrayMetaTableCreator(String appGroup) {
    this.appGroup = appGroup;
  }

  public void createTable() {
    for (String table : UpgradeHelper.GRAY_TABLES) {
      DB.execute(DBRoute.meta, "create table if not exists " + UpgradeHelper.getGrayTableName(table, appGroup) + " as select * from " + table
          + " where 1 = 0", null);
    }
  }

  public void initAllAppGrayMeta() {
  }
}
