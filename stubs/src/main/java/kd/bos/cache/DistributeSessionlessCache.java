/*
 * Stand-in for the host's distributed sessionless cache: string values by type and key, in memory.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
  private final Map<String, String> values = new ConcurrentHashMap<>();

  public String get(String type, String key) {
    return values.get(type + "\n" + key);
  }

  public void put(String type, String key, String value) {
    values.put(type + "\n" + key, value);
  }

  public void remove(String type, String key) {
    values.remove(type + "\n" + key);
  }
}
