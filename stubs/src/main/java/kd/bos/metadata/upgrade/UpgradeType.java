/*
 * Stand-in for the host's kinds of upgrade.
 */
package kd.bos.metadata.upgrade;

public enum UpgradeType {
  MAINTENANCE, PRE_UPGRADE, GRAY
}
