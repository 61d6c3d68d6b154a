/*
 * Stand-in for the host's gray-release app groups: the group of this host is the setting
 * appGroup (default "defaultGroup").
 */
package kd.bos.entity.gray;

public class AppGroupUtils {
  public static String getCurrentAppGroup() {
    return System.getProperty("appGroup", "defaultGroup");
  }
}
