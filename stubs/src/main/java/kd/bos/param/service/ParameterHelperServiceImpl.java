/*
 * Stand-in for the host's parameter helper service: the root organisation of parameters comes
 * from the setting param.rootOrgId (default 100000).
 */
package kd.bos.param.service;

public class ParameterHelperServiceImpl implements IParameterHelperService {
  @Override
  public long getParamRootOrgId() {
    return Long.getLong("param.rootOrgId", 100000L);
  }
}
