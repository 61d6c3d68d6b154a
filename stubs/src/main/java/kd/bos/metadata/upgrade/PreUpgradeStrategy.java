/*
 * Stand-in for the host's pre-upgrade strategy of one upgrade run.
 */
package kd.bos.metadata.upgrade;

public class PreUpgradeStrategy implements UpgradeStrategy {
  private final long upgradeId;
  private long taskId;

  public PreUpgradeStrategy(long upgradeId) {
    this.upgradeId = upgradeId;
  }

  public PreUpgradeStrategy(long upgradeId, long taskId) {
    this.upgradeId = upgradeId;
    this.taskId = taskId;
  }

  @Override
  public UpgradeType getUpgradeType() {
    return UpgradeType.PRE_UPGRADE;
  }

  public long getUpgradeId() {
    return upgradeId;
  }

  public long getTaskId() {
    return taskId;
  }
}
