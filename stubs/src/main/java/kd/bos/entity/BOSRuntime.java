/*
 * Stand-in for the host's runtime information: the platform version is the setting bos.version.
 */
package kd.bos.entity;

public class BOSRuntime {
  public static String getVersion() {
    return System.getProperty("bos.version", "1.0");
  }
}
