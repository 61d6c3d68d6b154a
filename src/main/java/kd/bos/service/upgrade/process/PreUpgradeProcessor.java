/*
 * Runs a pre-upgrade package through UpgradeProcessor and adds the steps specific to this phase.
 * On an error, the pre-upgrade record is saved. Once the context reaches the UPGRADE phase with a
 * successful result, it writes the product version and per-app versions in one transaction, then
 * clears the industry version cache. A version-write failure lowers the deploy result to '5'
 * (warning) rather than failing the whole run.
 */
package kd.bos.service.upgrade.process;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dbversion.IndustryVersionService;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.upgrade.UpgradeType;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.core.UpgradePhase;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.util.ExceptionUtils;

public class PreUpgradeProcessor extends UpgradeProcessor {

    public PreUpgradeProcessor(UpgradeContext context, UpgradeType upgradeType) {
        super(context, upgradeType);
    }

    @Override
    protected void executeError() {
        PreUpgradeInfoHelper.savePreUpgradeInfo(getContext());
    }

    @Override
    protected void afterExecute(DeployInfo deployInfo) {
        // Versions are written only in the UPGRADE phase. In any other phase afterExecute leaves
        // the result untouched.
        if (getContext().getUpgradePhase() == UpgradePhase.UPGRADE) {
            long taskId = getContext().getParam().getTaskId();
            String fullVer = getContext().getParam().getFullVer();
            if (deployInfo.getResult() == '1') {
                try {
                    saveVerInfo(deployInfo, getContext().getVersion());
                    DeployLog.info(taskId, fullVer, DeployCategory.Package, taskId + " update version finish!");
                } catch (Exception e) {
                    // saveVerInfo has already set '0' before it throws, and this overwrites it.
                    // Trace: a successful '1' with a failed version write ends as '5', and only a
                    // warning is logged.
                    deployInfo.setResult('5');
                    String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
                    DeployLog.warn(taskId, fullVer, DeployCategory.Package, taskId + " update version fail!, stacktrace:" + stackMsg);
                }
            }
        }
    }

    private void saveVerInfo(DeployInfo packageInfo, AbsractVersion verInfo) {
        String fullVer = packageInfo.getFullVer();
        try {
            // TX.required opens or joins a transaction, so the product version and every app
            // version row commit or roll back together.
            try (TXHandle h = TX.required()) {
                verInfo.getDeployParam().setFullVer(fullVer);
                verInfo.saveVer();
                saveAppVersion(packageInfo, fullVer);
            }
        } catch (Exception e) {
            packageInfo.setResult('0');
            String msg = String.format("update ver error ! error stack: %s ", ExceptionUtils.getExceptionStackTraceMessage(e));
            DeployLog.error(packageInfo.getId(), fullVer, DeployCategory.Package, msg, e);
            // The failure is rethrown as KDException, so the cache clear below runs only when the
            // versions were saved.
            throw new KDException(e, BosErrorCode.bOS, "update ver error ! error message:" + e.getMessage());
        }
        IndustryVersionService.clearCache(packageInfo.getProductNumber(), packageInfo.getIsv());
    }

    /**
     * 更新应用类型版本记录
     */
    private void saveAppVersion(DeployInfo packageInfo, String fullVer) {
        String insAppVerSql = "insert into T_BAS_APPVERSION (FID, FAPPID, FITERATION, FUPGRADETIME, FDBVERSION) values(?, ?, ?, getdate(), ?);";
        String updAppVerSql = "update T_META_BIZAPP set FVERSION = ? where FNUMBER = ?;";
        for (Map.Entry<String, DeployAppInfo> entry : packageInfo.getApp().entrySet()) {
            if(entry.getValue().getResult() == 1) {
                //记录成功的包到t_bas_appversion
                String appId = entry.getKey();
                //先删除原记录
                DB.execute(DBRoute.meta, "delete from T_BAS_APPVERSION where FAPPID = ? ;", new Object[]{appId});
                //再插入记录
                DB.execute(DBRoute.meta, insAppVerSql, new Object[]{DB.genGlobalLongId(), appId, packageInfo.getIteration(), fullVer});
                //更新t_meta_bizapp中的version
                DB.execute(DBRoute.meta, updAppVerSql, new Object[]{fullVer, appId});
            }
        }
    }
}
