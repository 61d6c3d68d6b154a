/*
 * Supplies an UpgradeProcessor set to the MAINTENANCE upgrade type, so maintenance upgrades run
 * through the shared processor.
 */
package kd.bos.service.upgrade.process;

import kd.bos.metadata.upgrade.UpgradeType;
import kd.bos.service.upgrade.core.UpgradeContext;

import org.jetbrains.annotations.NotNull;

/**
 * 维护升级
 */
class MaintenanceUpgradeHandler extends AbstractUpgradeHandler {
    /**
     * 获取升级处理器
     *
     * @param context 运行上下文
     * @return 升级处理器
     */
    @NotNull
    @Override
    protected UpgradeProcessor getUpgradeProcess(UpgradeContext context) {
        return new UpgradeProcessor(context, UpgradeType.MAINTENANCE);
    }
}
