/*
 * Stand-in for the host's parameter reader: the public parameters are the settings (system
 * properties) of the running host.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

public class ParameterReader {
  public static Map<String, Object> loadPublicParameterFromCache() {
    Map<String, Object> params = new HashMap<>();
    System.getProperties().forEach((k, v) -> params.put(String.valueOf(k), v));
    return params;
  }
}
