/*
 * A rollback task whose executeRollBack does nothing with the given context.
 */
package kd.bos.service.upgrade.process;

import kd.bos.service.upgrade.core.RollbackTask;
import kd.bos.service.upgrade.core.UpgradeContext;

class MetaRollbackTask implements RollbackTask {
    @Override
    public void executeRollBack(UpgradeContext context) {
    }
}
