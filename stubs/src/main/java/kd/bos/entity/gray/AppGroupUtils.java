/*
 * Stand-in for the host's gray-release app groups: the node's app group is the setting appGroup,
 * blank when the node is not in a gray group.
 */
package kd.bos.entity.gray;

public class AppGroupUtils {
  public static String getCurrentAppGroup() {
    return System.getProperty("appGroup", "");
  }
}
