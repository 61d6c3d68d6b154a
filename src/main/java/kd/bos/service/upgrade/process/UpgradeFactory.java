/*
 * Maps an UpgradeType to a newly created phase handler on each call. PRE_UPGRADE gives a
 * PreUpgradeHandler and MAINTENANCE a MaintenanceUpgradeHandler. Every other type throws
 * IllegalArgumentException.
 */
package kd.bos.service.upgrade.process;

import kd.bos.metadata.upgrade.UpgradeType;

public class UpgradeFactory {

    public static UpgradePhaseHandler create(UpgradeType upgradeType) {
        // Switching on a null enum throws NullPointerException before any case is chosen.
        switch (upgradeType) {
            case PRE_UPGRADE:
                return new PreUpgradeHandler();
            case MAINTENANCE:
                return new MaintenanceUpgradeHandler();
            default:
                throw new IllegalArgumentException("Unsupported UpgradeType.");
        }
    }
}
