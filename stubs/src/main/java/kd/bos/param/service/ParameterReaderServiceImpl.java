/*
 * Stand-in for the host's parameter reader service: a custom parameter of this host is the
 * setting (system property) of the same name; parameters that are not set are left out.
 */
package kd.bos.param.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

public class ParameterReaderServiceImpl implements IParameterReaderService {
  @Override
  public Map<String, String> loadCustomParameterFromCache(CustomParam param) {
    Map<String, String> values = new HashMap<>();
    for (String key : param.getKeys()) {
      if (System.getProperty(key) != null) {
        values.put(key, System.getProperty(key));
      }
    }
    return values;
  }
}
