/*
 * Stand-in for the host's configuration: the settings are system properties, which the stand-in
 * host does not change while it runs, so a listener is kept and never called.
 */
package kd.bos.util;

public class ConfigurationUtil {
  public static void observeChange(String key, ConfigurationChangeListener listener) {
  }
}
