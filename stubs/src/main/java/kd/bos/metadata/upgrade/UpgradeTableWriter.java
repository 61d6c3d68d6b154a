/*
 * Stand-in for the host's writer of pre-upgrade tables. The stand-in keeps no pre-upgrade copies
 * of tables (see UpgradeHelper), so there is nothing to create or clear.
 */
package kd.bos.metadata.upgrade;

public class UpgradeTableWriter {
  public void createPreUpgradeTable() {
  }

  public void deletePrepData() {
  }
}
