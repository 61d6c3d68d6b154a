/*
 * Stand-in for the host's writer of design metadata. The stand-in host keeps no design metadata
 * (see MetadataDao), so a design is taken and not stored.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.upgrade.UpgradeStrategy;

public class MetadataWriter {
  public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
  }

  public void deleteDesignMeta(AbstractDesignMeta meta) {
  }

  public void saveDesignMeta(AbstractDesignMeta meta) {
  }
}
