/*
 * Runs the step before an upgrade, which logs the error count and result code of the shared
 * UpgradeContext and then saves the deployment info through PreUpgradeInfoHelper. The context
 * passed to the constructor must already hold its parameters and result, because execute reads
 * both without null checks.
 */
package kd.bos.service.upgrade.process;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.upgrade.sync.PreUpgradeTableDataSync;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;

/**
 * 升级之前的处理：保存部署信息
 */
public class UpgradeBeforeProcessor implements Processor {

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private final UpgradeContext context;

    public UpgradeBeforeProcessor(UpgradeContext context) {
        this.context = context;
    }

    @Override
    public void execute() {
        // 保存部署信息
        DeployResult result = context.getResult();
        long taskId = context.getParam().getTaskId();
        String fullVer = context.getParam().getFullVer();
        DeployLog.info(taskId, fullVer, DeployCategory.Package,
                "result error size is:" + result.getError().size());
        // Same coding as in the prepare step: '0' when any error exists, otherwise '5' when
        // warnings exist, otherwise '1'. For example, 1 error and 3 warnings still give '0'.
        char res = result.getError().size() > 0 ? '0'
                : (result.getWarn().size() > 0 ? '5' : '1');
        DeployLog.info(taskId, fullVer, DeployCategory.Package,
                "packageInfo result is:" + res);
        // 保存预升级信息
        PreUpgradeInfoHelper.saveDeployInfo(context);
    }

    private void syncData() {
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
                ResManager.getKDString("UpgradeFinalizeProcessor_2", BOS_MSERVICE_FORM));
        PreUpgradeTableDataSync tableDataSync = new PreUpgradeTableDataSync();
        tableDataSync.preUpgradeTable2OriginalTable();
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
                ResManager.getKDString("UpgradeFinalizeProcessor_3", BOS_MSERVICE_FORM));
    }

}
