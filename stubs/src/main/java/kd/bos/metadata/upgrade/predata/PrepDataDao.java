/*
 * Stand-in for the host's store of pre-upgrade data, in T_BAS_UPGRADEPREPDATA (created by the
 * pre-upgrade pipeline).
 */
package kd.bos.metadata.upgrade.predata;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PrepDataDao {
  public static void save(PrepData data) {
    DB.execute(DBRoute.meta, "insert into T_BAS_UPGRADEPREPDATA (FPKID, FTASKID, FUPGRADEID, FFILETYPE, FDATATYPE, FDATA, FCREATETIME)"
        + " values (?, ?, ?, ?, ?, ?, ?)", new Object[] { data.getPkId(), data.getTaskId(), data.getUpgradeId(),
            data.getPrepFileType() == null ? null : data.getPrepFileType().ordinal(), data.getPrepDataType().getValue(), data.getData(),
            new Timestamp((data.getCreateTime() == null ? new Date() : data.getCreateTime()).getTime()) });
  }

  public static List<PrepData> read(long upgradeId) {
    return DB.query(DBRoute.meta, "select FPKID, FTASKID, FFILETYPE, FDATATYPE, FDATA, FCREATETIME from T_BAS_UPGRADEPREPDATA"
        + " where FUPGRADEID = ? order by FPKID", new Object[] { upgradeId }, rs -> {
          List<PrepData> list = new ArrayList<>();
          while (rs.next()) {
            PrepData d = new PrepData();
            d.setPkId(rs.getLong(1));
            d.setTaskId(rs.getLong(2));
            d.setUpgradeId(upgradeId);
            int fileType = rs.getInt(3);
            d.setPrepFileType(rs.wasNull() ? null : PrepFileType.values()[fileType]);
            d.setPrepDataType(PrepDataType.of(rs.getString(4)));
            d.setData(rs.getString(5));
            d.setCreateTime(rs.getTimestamp(6));
            list.add(d);
          }
          return list;
        });
  }
}
