/*
 * Stand-in for the host's cache of show parameters handed to a new browser page by a cache id,
 * held in memory for the running host; the host puts them there when a page opens a form in a new
 * window (a Host line: "kd.bos.mvc.cache.TempShowParamCache put <cacheId> {json}").
 */
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;

public class TempShowParamCache {
  private static final Map<String, FormShowParameter> PARAMETERS = new ConcurrentHashMap<>();

  public static FormShowParameter get(String cacheId) {
    return PARAMETERS.get(cacheId);
  }

  public static void put(String cacheId, FormShowParameter parameter) {
    PARAMETERS.put(cacheId, parameter);
  }
}
