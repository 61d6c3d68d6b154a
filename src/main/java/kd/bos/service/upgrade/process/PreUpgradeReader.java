/*
 * Reads pre-upgrade and deploy records from the meta database. Records are loaded through the ORM,
 * and existence checks query the table named by each entity's alias. It only reads and does not
 * depend on any shared state.
 */
package kd.bos.service.upgrade.process;

import java.sql.ResultSet;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.PreUpgradeInfo;

/**
 * preupgrade数据读取
 */
public class PreUpgradeReader {

    public PreUpgradeInfo getPreUpgradeInfo(long preId) {
        Object[] preUpgradeInfo = BusinessDataReader.load(
                new Object[]{preId},
                OrmUtils.getDataEntityType(PreUpgradeInfo.class));
        // Returns null when no record has that id, so callers must check before using the result.
        if (preUpgradeInfo.length < 1) {
            return null;
        }
        return (PreUpgradeInfo) preUpgradeInfo[0];
    }

    public boolean existsPreUpgrade(long preId) {
        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(PreUpgradeInfo.class);
        // The table name comes from the entity type's alias, so the query follows the ORM mapping
        // of PreUpgradeInfo.
        String sql = String.format("select fid from %s where fid = ?", dataEntityType.getAlias());
        Long id = DB.query(DBRoute.meta, sql, new Object[]{preId}, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                // A missing row maps to 0L, so an id of 0 counts as absent even if a row with FID
                // 0 exists.
                return 0L;
            }
        });
        return id != 0;
    }

    public boolean existsDeployInfo(long deployId) {
        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(DeployInfo.class);
        String sql = String.format("select fid from %s where fid = ?", dataEntityType.getAlias());
        // Same check as existsPreUpgrade, against the DeployInfo table. Again, a return of 0L
        // means no match.
        Long id = DB.query(DBRoute.meta, sql, new Object[]{deployId}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });
        return id != 0;
    }
}
