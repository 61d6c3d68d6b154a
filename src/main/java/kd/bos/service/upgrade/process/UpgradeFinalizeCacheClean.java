/*
 * Runs the inherited metadata cache cleanup and wraps it with timing and deploy-log entries for
 * the upgrade task. The task id and version come from the upgrade parameters of the finalize
 * context. Any exception from the cleanup is logged and added to the upgrade result as a warning
 * instead of propagating.
 */
package kd.bos.service.upgrade.process;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.PreUpgradeMetaCacheClean;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;

/**
 * 清除预升级阶段元数据缓存
 */
public class UpgradeFinalizeCacheClean extends PreUpgradeMetaCacheClean {
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    /**
     * Only its upgrade context is used, for the task id, the version and the result.
     */
    private final UpgradeFinalizeContext context;

    public UpgradeFinalizeCacheClean(UpgradeFinalizeContext context) {
        this.context = context;
    }

    @Override
    public void cleanCache() {
        long taskId = context.getUpgradeContext().getParam().getTaskId();
        String ver = context.getUpgradeContext().getParam().getFullVer();
        try {
            DeployLog.info(taskId, ver, DeployCategory.Package, ResManager.loadKDString("开始异步清除元数据缓存", "UpgradeFinalizeCacheClean_0", BOS_MSERVICE_FORM));
            long start = System.currentTimeMillis();
            // The superclass does the actual cleanup, and getBuilder's text is logged only after
            // it returns.
            super.cleanCache();
            long end = System.currentTimeMillis();
            DeployLog.info(taskId, ver, DeployCategory.Package, getBuilder().toString());
            DeployLog.info(taskId, ver, DeployCategory.Package, String.format(ResManager.loadKDString("元数据缓存清除完成，耗时：%s", "UpgradeFinalizeCacheClean_1", BOS_MSERVICE_FORM),
                    end - start));
        } catch (Exception e) {
            String stack = DeployLog.getExceptionStackTraceMessage(e);
            String content = String.format(ResManager.loadKDString("清除元数据缓存异常，堆栈：%s", "UpgradeFinalizeCacheClean_2", BOS_MSERVICE_FORM), stack);
            // Logged as an error but added to the upgrade result only as a warning, so the caller
            // continues.
            DeployLog.error(taskId, ver, DeployCategory.Package, content, e);
            context.getUpgradeContext().getResult().addWarn(content);
        }
    }
}
