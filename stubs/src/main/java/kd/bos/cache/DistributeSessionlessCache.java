/*
 * Stand-in for the host's distributed cache region: values by key in this process, each with an
 * optional lifetime in seconds.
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
}
