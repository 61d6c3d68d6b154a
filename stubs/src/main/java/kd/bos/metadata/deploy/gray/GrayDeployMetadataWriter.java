/*
 * Stand-in for the host's writer of gray-release metadata of an app group. The stand-in keeps the
 * gray copy of the form design table, T_META_FORM_<group> (MetaDeploy writes a gray deploy's form
 * rows there). releaseGray backs up the form rows that the gray rows replace into
 * T_META_FORM_<group>_BAK and puts the gray rows in their place; dropGrayTable and
 * dropGrayBackTable drop the two tables.
 */
package kd.bos.metadata.deploy.gray;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.DesignMeta;

public class GrayDeployMetadataWriter {
  private final String grayTable;
  private final String backTable;

  public GrayDeployMetadataWriter(String appGroup) {
    grayTable = "T_META_FORM_" + String.valueOf(appGroup).toUpperCase();
    backTable = grayTable + "_BAK";
  }

  /** Writes a form's design row into the group's gray table, replacing the row of its id. */
  public void saveGrayMeta(DesignMeta meta) {
    DB.execute(DBRoute.meta, "create table if not exists " + grayTable + " as select * from t_meta_formdesign where 1 = 0", null);
    DB.execute(DBRoute.meta, "delete from " + grayTable + " where fid = ?", new Object[] { meta.getId() });
    DB.execute(DBRoute.meta, "insert into " + grayTable + " (fid, fnumber, fmodeltype, fbizappid, fisv, finheritpath, fdata) values (?,?,?,?,?,?,?)",
        new Object[] { meta.getId(), meta.getNumber(), meta.getModelType(), meta.getBizappId(), meta.getIsv(), meta.getInheritPath(),
            meta.getDataXml() });
  }

  public void releaseGray() {
    if (!DB.exitsTable(DBRoute.meta, grayTable)) {
      return;
    }
    String grayIds = " where fid in (select fid from " + grayTable + ")";
    DB.execute(DBRoute.meta, "create table if not exists " + backTable + " as select * from t_meta_formdesign where 1 = 0", null);
    DB.execute(DBRoute.meta, "insert into " + backTable + " select * from t_meta_formdesign" + grayIds, null);
    DB.execute(DBRoute.meta, "delete from t_meta_formdesign" + grayIds, null);
    DB.execute(DBRoute.meta, "insert into t_meta_formdesign select * from " + grayTable, null);
  }

  public void dropGrayTable() {
    DB.execute(DBRoute.meta, "drop table if exists " + grayTable, null);
  }

  public void dropGrayBackTable() {
    DB.execute(DBRoute.meta, "drop table if exists " + backTable, null);
  }
}
