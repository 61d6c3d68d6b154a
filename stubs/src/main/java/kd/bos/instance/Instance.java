/*
 * Stand-in for the host's instance information; the app name comes from the setting appName, the
 * instance id from the setting instanceId.
 */
package kd.bos.instance;

public class Instance {
  public static String getAppName() {
    return System.getProperty("appName", "bos");
  }

  public static String getInstanceId() {
    return System.getProperty("instanceId", "local");
  }
}
