/*
 * Stand-in for the host's reader of the public (system-wide) parameters: held in memory for the
 * running host, none unless stored.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterReader {
  private static final Map<String, Object> PUBLIC_PARAMS = new ConcurrentHashMap<>();

  public static Map<String, Object> loadPublicParameterFromCache() {
    return new HashMap<>(PUBLIC_PARAMS);
  }
}
