/*
 * Stand-in for the host's design meta: one stored row of metadata, its id, number and XML data.
 */
package kd.bos.metadata;

import kd.bos.metadata.upgrade.UpgradeStrategy;

public abstract class AbstractDesignMeta {
  private String id;
  private String number;
  private String dataXml;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public String getDataXml() {
    return dataXml;
  }

  public void setDataXml(String dataXml) {
    this.dataXml = dataXml;
  }

  public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
  }

  /** The host's hook before a deployed design is saved; the stand-in has nothing to prepare. */
  public void deployMetadata() {
  }
}
