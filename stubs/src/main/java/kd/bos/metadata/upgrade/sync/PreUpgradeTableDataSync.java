/*
 * Stand-in for the host's sync between tables and their pre-upgrade copies; the stand-in keeps no
 * copies (see UpgradeHelper), so both directions have nothing to copy.
 */
package kd.bos.metadata.upgrade.sync;

public class PreUpgradeTableDataSync {
  public void originalTable2PreUpgradeTable() {
  }

  public void preUpgradeTable2OriginalTable() {
  }
}
