/*
 * Stand-in for the host's listener of a configuration change.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {
  void onChange(Object key, Object newValue);
}
