/*
 * Persists PreUpgradeInfo records. The save method writes the whole entity through the ORM
 * business data writer. The update method runs a direct SQL update that changes only the phase and
 * status of an existing T_BAS_DEPLOYMENT row, found by its id.
 */
package kd.bos.service.upgrade.process;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.entity.PreUpgradeInfo;

/**
 * 预升级写入
 */
public class PreUpgradeWriter {

    public void savePreUpgradeInfo(PreUpgradeInfo preUpgradeInfo) {
        // A null argument fails fast with a NullPointerException before any database access.
        if (preUpgradeInfo == null) {
            throw new NullPointerException();
        }
        BusinessDataWriter.save(OrmUtils.getDataEntityType(PreUpgradeInfo.class),
                new Object[]{preUpgradeInfo});
    }

    public void updatePreUpgradeInfo(PreUpgradeInfo preUpgradeInfo) {
        if (preUpgradeInfo == null) {
            throw new NullPointerException();
        }
        // Only FPHASE and FSTATUS change; an id with no matching row updates nothing.
        String sql = "UPDATE T_BAS_DEPLOYMENT SET FPHASE = ?, FSTATUS = ? WHERE FID = ?";
        Object[] params = {preUpgradeInfo.getPhase(), preUpgradeInfo.getStatus(),
                preUpgradeInfo.getId()};
        DB.execute(DBRoute.meta, sql, params);
    }
}
