/*
 * Stand-in for the host's system-parameter service: app parameters are held in memory for the
 * running host, by their AppParam key; saveAppParameter stores them (as the parameter form would).
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
  private static final Map<AppParam, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();

  public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
    return new HashMap<>(APP_PARAMS.getOrDefault(param, new HashMap<>()));
  }

  public static void saveAppParameter(AppParam param, Map<String, Object> values) {
    APP_PARAMS.put(param, new HashMap<>(values));
  }
}
