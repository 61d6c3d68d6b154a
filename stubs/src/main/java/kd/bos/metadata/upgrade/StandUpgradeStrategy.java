/*
 * Stand-in for the host's standard (maintenance) upgrade strategy: writes go to the live tables.
 */
package kd.bos.metadata.upgrade;

public class StandUpgradeStrategy implements UpgradeStrategy {
  @Override
  public UpgradeType getUpgradeType() {
    return UpgradeType.MAINTENANCE;
  }
}
