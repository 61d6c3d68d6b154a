/*
 * Stand-in for the host's distributed cache region: values by key in this process, each with an
 * optional lifetime in seconds; a value of a type is kept under its type and key.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
  private final Map<String, Object[]> values = new ConcurrentHashMap<>();

  public Object get(String key) {
    Object[] entry = values.get(key);
    if (entry != null && (long) entry[1] < System.currentTimeMillis()) {
      values.remove(key, entry);
      return null;
    }
    return entry == null ? null : entry[0];
  }

  public void put(String key, Object value) {
    values.put(key, new Object[] { value, Long.MAX_VALUE });
  }

  public void put(String key, Object value, int timeoutSeconds) {
    values.put(key, new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L });
  }

  public void remove(String key) {
    values.remove(key);
  }

  public String get(String type, String key) {
    return (String) get(type + "\n" + key);
  }

  public void put(String type, String key, String value) {
    put(type + "\n" + key, value);
  }

  public void remove(String type, String key) {
    remove(type + "\n" + key);
  }
}
