/*
 * Stand-in for the host's processor of pre-upgrade tables; the stand-in keeps no copies (see
 * UpgradeHelper).
 */
package kd.bos.metadata.upgrade;

public class UpgradeTableProcessor {
  public static void processorUpgradeTable() {
  }
}
