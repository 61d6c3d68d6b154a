/*
 * Stand-in for the host's dispatch helper: calls a service of an app through DispatchService,
 * which the stand-in's ServiceLookup hands back for every app.
 */
package kd.bos.servicehelper;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

public class DispatchServiceHelper {
  public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
    DispatchService dispatch = ServiceLookup.lookup(DispatchService.class, ServiceLookup.getServiceAppId("BOS", appId));
    return dispatch.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, args);
  }
}
