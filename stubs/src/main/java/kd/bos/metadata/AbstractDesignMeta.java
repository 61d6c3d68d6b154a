/*
 * Stand-in for the host's design metadata: one stored design object (form, entity, app, ...) with
 * its id and number, written under an upgrade strategy.
 */
package kd.bos.metadata;

import kd.bos.metadata.upgrade.UpgradeStrategy;

public abstract class AbstractDesignMeta {
  private String id;
  private String number;
  private UpgradeStrategy upgradeStrategy;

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

  public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
    this.upgradeStrategy = upgradeStrategy;
  }

  /** The host's hook before a deployed design is saved; the stand-in has nothing to prepare. */
  public void deployMetadata() {
  }
}
