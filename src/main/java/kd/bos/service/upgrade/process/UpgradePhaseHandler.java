package kd.bos.service.upgrade.process;

import kd.bos.service.upgrade.core.UpgradeContext;

/**
 * 阶段处理器
 */
public interface UpgradePhaseHandler
{
    /**
     * 执行当前阶段逻辑
     */
    void execute(UpgradeContext context);
}
