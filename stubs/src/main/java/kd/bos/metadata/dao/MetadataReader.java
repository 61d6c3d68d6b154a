/*
 * Stand-in for the host's reader of design metadata; the stand-in host keeps none (see
 * MetadataDao).
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.upgrade.UpgradeStrategy;

public class MetadataReader {
  public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
  }

  public String getNumberById(String id) {
    return MetadataDao.getNumberById(id);
  }

  public String getAppIdByFormId(String formId) {
    return null;
  }
}
