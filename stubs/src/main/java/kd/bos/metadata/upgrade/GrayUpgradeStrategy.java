/*
 * Stand-in for the host's gray-release upgrade strategy of an app group.
 */
package kd.bos.metadata.upgrade;

public class GrayUpgradeStrategy implements UpgradeStrategy {
  private final String appGroup;

  public GrayUpgradeStrategy(String appGroup) {
    this.appGroup = appGroup;
  }

  @Override
  public UpgradeType getUpgradeType() {
    return UpgradeType.GRAY;
  }

  public String getAppGroup() {
    return appGroup;
  }
}
