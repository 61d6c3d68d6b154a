/*
 * Stand-in for the host's writer of pre-upgrade tables: it makes each copy anew, with the columns
 * of its table and no rows (see UpgradeHelper), and clears the data kept by earlier pre-upgrades.
 */
package kd.bos.metadata.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UpgradeTableWriter {
  public void createPreUpgradeTable() {
    for (String table : UpgradeHelper.PRE_UPGRADE_TABLES) {
      String copy = UpgradeHelper.getPreUpgradeTableName(table);
      DB.execute(DBRoute.meta, "/*dialect*/DROP TABLE IF EXISTS " + copy);
      DB.execute(DBRoute.meta, "/*dialect*/CREATE TABLE " + copy + " AS SELECT * FROM " + table + " WITH NO DATA");
    }
  }

  public void deletePrepData() {
    if (DB.exitsTable(DBRoute.meta, "T_BAS_UPGRADEPREPDATA")) {
      DB.execute(DBRoute.meta, "DELETE FROM T_BAS_UPGRADEPREPDATA");
    }
  }
}
