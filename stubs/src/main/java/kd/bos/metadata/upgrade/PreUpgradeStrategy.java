/*
 * Stand-in for the host's pre-upgrade strategy of one upgrade run.
 */
package kd.bos.metadata.upgrade;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PreUpgradeStrategy implements UpgradeStrategy {
  private final long upgradeId;
  private long taskId;

  public PreUpgradeStrategy(long upgradeId) {
    this.upgradeId = upgradeId;
  }

  @JsonCreator
  public PreUpgradeStrategy(@JsonProperty("upgradeId") long upgradeId, @JsonProperty("taskId") long taskId) {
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
