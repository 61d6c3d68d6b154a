/*
 * Stand-in for the host's configuration: the settings are system properties. A setting changed
 * while the host runs (setProperty) is told to the listeners of its key.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {
  private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

  public static void observeChange(String key, ConfigurationChangeListener listener) {
    LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /** Sets the setting (null removes it) and tells the listeners of its key. */
  public static void setProperty(String key, String value) {
    if (value == null) {
      System.clearProperty(key);
    } else {
      System.setProperty(key, value);
    }
    LISTENERS.getOrDefault(key, new CopyOnWriteArrayList<>()).forEach(l -> l.onChange(key, value));
  }
}
