/*
 * Stand-in for the host's OpenAPI entity service (reached through DispatchServiceHelper): the
 * user config of each API url, held in memory for the running host (setUserConfig to set one);
 * an url with none has an empty config.
 */
package kd.bos.openapi.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenApiEntityService {
  private static final Map<String, Map<String, Object>> CONFIGS = new ConcurrentHashMap<>();

  public static void setUserConfig(String url, Map<String, Object> config) {
    CONFIGS.put(url, config);
  }

  public Map<String, Object> getUserConfig(String url) {
    return new HashMap<>(CONFIGS.getOrDefault(url, new HashMap<>()));
  }
}
