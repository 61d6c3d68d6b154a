/*
 * The platform's dispatch entry: calls a method of a service that a factory class serves by name.
 */
package kd.bos.service;

public interface DispatchService {
  Object invoke(String appServiceFacory, String serviceName, String methodName, Object... paras);
}
