/*
 * Stand-in for the host's upgrade strategy: how the metadata engine writes during an upgrade.
 */
package kd.bos.metadata.upgrade;

import java.io.Serializable;

public interface UpgradeStrategy extends Serializable {
  UpgradeType getUpgradeType();
}
