/*
 * Wires the pre-upgrade flow into AbstractUpgradeHandler's hooks. It builds a PreUpgradeProcessor
 * tagged PRE_UPGRADE and runs the before and finalize processors around it. It records the run's
 * phase and status in T_BAS_DEPLOYMENT through PreUpgradeInfoHelper, both on the normal status
 * step and after an error.
 */
package kd.bos.service.upgrade.process;

import kd.bos.metadata.upgrade.UpgradeType;
import kd.bos.service.upgrade.core.UpgradeContext;

import org.jetbrains.annotations.NotNull;

class PreUpgradeHandler extends AbstractUpgradeHandler {

    @Override
    @NotNull
    protected UpgradeProcessor getUpgradeProcess(UpgradeContext context) {
        return new PreUpgradeProcessor(context, UpgradeType.PRE_UPGRADE);
    }

    @Override
    protected void setUpgradeStatus(UpgradeContext context) {
        PreUpgradeInfoHelper.savePreUpgradeInfo(context);
    }

    @Override
    protected void handleError(UpgradeContext context, Exception e, boolean isLogStackTrace) {
        // The base handling runs first, so any errors it adds to the context's result are counted
        // when the record is saved with status '0'.
        super.handleError(context, e, isLogStackTrace);
        PreUpgradeInfoHelper.savePreUpgradeInfo(context);
    }

    @Override
    protected void upgradeFinalize(UpgradeContext context) {
        UpgradeFinalizeProcessor processor = new UpgradeFinalizeProcessor(context);
        processor.execute();
    }

    @Override
    protected void upgradeBefore(UpgradeContext context) {
        UpgradeBeforeProcessor upgradeBeforeProcessor = new UpgradeBeforeProcessor(context);
        upgradeBeforeProcessor.execute();
    }
}
