/*
 * Stand-in for the host's instance information; the app name comes from the setting appName.
 */
package kd.bos.instance;

public class Instance {
  public static String getAppName() {
    return System.getProperty("appName", "bos");
  }
}
