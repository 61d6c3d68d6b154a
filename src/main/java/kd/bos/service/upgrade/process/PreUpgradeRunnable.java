/*
 * Runs the pre-upgrade phase as a background task. It installs the submitting thread's request
 * context, builds an UpgradeContext from the deploy parameters and upgrade id, and lets the
 * handler from UpgradeFactory execute it. No failure escapes the run method. Any throwable is
 * recorded on the context result and logged against the task. A failed deployment record and the
 * pre-upgrade info are then persisted, so the task shows a terminal state.
 */
package kd.bos.service.upgrade.process;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.metadata.upgrade.UpgradeType;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * Holds only what it received at construction, so one instance is meant for one pre-upgrade run of
 * one task.
 */
public class PreUpgradeRunnable implements Runnable {

    private final long upgradeId;
    private final DeployParam deployParam;
    private final RequestContext context;

    public PreUpgradeRunnable(DeployParam deployParam, long upgradeId, RequestContext context) {
        this.deployParam = deployParam;
        this.upgradeId = upgradeId;
        this.context = context;
    }

    @Override
    public void run() {
        // Must come first, so that everything the handler calls later runs with the caller's
        // request context and not the worker thread's own.
        RequestContext.copyAndSet(context);
        UpgradeContext upgradeContext = new UpgradeContext(deployParam, upgradeId);
        try {
            UpgradePhaseHandler upgradeHandler = UpgradeFactory.create(UpgradeType.PRE_UPGRADE);
            upgradeHandler.execute(upgradeContext);
        } catch (Throwable e) {
            String message = "preUpgrade error, stack: " + DeployLog.getExceptionStackTraceMessage(e);
            upgradeContext.getResult().addError(message);
            DeployLog.error(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, message, e);
            DeployInfo info = new DeployInfo();
            // '0' is the same code that saveDeployInfo elsewhere uses for "has errors" ('5' for
            // warnings, '1' for success).
            info.setResult('0');
            info.setExecTime(new Date());
            info.setUpgradeId(upgradeContext.getUpgradeId());
            info.setId(deployParam.getTaskId());
            // Only the first character of the phase value is stored, so phases must differ in
            // their first character to stay distinguishable.
            info.setPhase(upgradeContext.getUpgradePhase().getValue().charAt(0));
            DeployInfo.saveDeployInfo(info);
            PreUpgradeInfoHelper.savePreUpgradeInfo(upgradeContext);
        }
    }
}
