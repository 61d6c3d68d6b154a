/*
 * Stand-in for the host's record of an app whose runtime metadata a pre-upgrade rebuilt.
 */
package kd.bos.metadata.upgrade.cache;

public class PreUpgradeRebuildAppRecord {
  private String appId;

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }
}
