/*
 * Stand-in for the host's sync between the tables and their pre-upgrade copies (see UpgradeHelper):
 * the rows of one side replace those of the other, in the columns of the copy, and a copy that
 * went back is dropped.
 */
package kd.bos.metadata.upgrade.sync;

import java.sql.ResultSetMetaData;
import java.util.StringJoiner;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.upgrade.UpgradeHelper;

public class PreUpgradeTableDataSync {
  public void originalTable2PreUpgradeTable() {
    for (String table : UpgradeHelper.PRE_UPGRADE_TABLES) {
      copy(table, UpgradeHelper.getPreUpgradeTableName(table));
    }
  }

  public void preUpgradeTable2OriginalTable() {
    for (String table : UpgradeHelper.PRE_UPGRADE_TABLES) {
      String copy = UpgradeHelper.getPreUpgradeTableName(table);
      if (DB.exitsTable(DBRoute.meta, copy)) {
        copy(copy, table);
        DB.execute(DBRoute.meta, "/*dialect*/DROP TABLE " + copy);
      }
    }
  }

  private static void copy(String from, String to) {
    String columns = DB.query(DBRoute.meta, "/*dialect*/SELECT * FROM " + from + " WHERE 1 = 0", rs -> {
      ResultSetMetaData meta = rs.getMetaData();
      StringJoiner names = new StringJoiner(", ");
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        names.add(meta.getColumnName(i));
      }
      return names.toString();
    });
    DB.execute(DBRoute.meta, "/*dialect*/DELETE FROM " + to);
    DB.execute(DBRoute.meta, "/*dialect*/INSERT INTO " + to + " (" + columns + ") SELECT " + columns + " FROM " + from);
  }
}
