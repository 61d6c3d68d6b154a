/*
 * Stand-in for the host's distributed key/value cache: values by type and key, held in memory for
 * the running host until their time runs out.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheData {
  private static final Map<String, Object[]> VALUES = new ConcurrentHashMap<>();

  public static String getAttribute(String type, String key) {
    Object[] entry = VALUES.get(type + "|" + key);
    return entry == null || (long) entry[1] < System.currentTimeMillis() ? null : (String) entry[0];
  }

  public static void setAttribute(String type, String key, String value, int timeoutMs) {
    VALUES.put(type + "|" + key, new Object[] { value, System.currentTimeMillis() + timeoutMs });
  }
}
