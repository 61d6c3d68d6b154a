/*
 * Stand-in for the host's parameter reader service.
 */
package kd.bos.param.service;

import java.util.Map;

import kd.bos.entity.param.CustomParam;

public interface IParameterReaderService {
  Map<String, String> loadCustomParameterFromCache(CustomParam param);
}
