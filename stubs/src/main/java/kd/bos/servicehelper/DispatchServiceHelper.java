/*
 * Stand-in for the host's dispatch helper: a service of another cloud and app is called through
 * that app's DispatchService, which on this host is the one local dispatcher with its factory.
 */
package kd.bos.servicehelper;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

public class DispatchServiceHelper {
  private static final String FACTORY = "kd.bos.service.ServiceFactory";

  public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
    DispatchService dispatch = ServiceLookup.lookup(DispatchService.class, ServiceLookup.getServiceAppId(cloudId.toUpperCase(), appId));
    return dispatch.invoke(FACTORY, serviceName, methodName, params);
  }
}
