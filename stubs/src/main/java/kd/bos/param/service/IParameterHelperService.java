/*
 * Stand-in for the host's parameter helper service.
 */
package kd.bos.param.service;

public interface IParameterHelperService {
  long getParamRootOrgId();
}
