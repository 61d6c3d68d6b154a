/*
 * Stand-in for the host's dispatch helper, which calls a service of another app. The stand-in
 * holds the services in this host: the service is the class <factory package>.<service name>,
 * created for the call, and the method the one of that name that takes as many arguments. A bos
 * or biz app's service is called through that app's DispatchService, which on this host is the one
 * local dispatcher with the module's ServiceFactory.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

public class DispatchServiceHelper {
  public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName, Object... args) {
    try {
      Class<?> type = Class.forName(factoryPackage + "." + serviceName);
      for (Method method : type.getMethods()) {
        if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
          return method.invoke(type.getDeclaredConstructor().newInstance(), args);
        }
      }
      throw new NoSuchMethodException(serviceName + "." + methodName);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
          : new KDException(e.getCause(), new ErrorCode("invokeService", "%s.%s failed."), serviceName, methodName);
    } catch (ReflectiveOperationException e) {
      throw new KDException(e, new ErrorCode("invokeService", "Service %s.%s of app %s was not found."), serviceName, methodName, appId);
    }
  }

  /** Calls a service of this module through DispatchService, as a bos app's RPC would. */
  public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
    DispatchService dispatch = ServiceLookup.lookup(DispatchService.class, ServiceLookup.getServiceAppId("BOS", appId));
    return dispatch.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, args);
  }

  public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
    DispatchService dispatch = ServiceLookup.lookup(DispatchService.class, ServiceLookup.getServiceAppId(cloudId.toUpperCase(), appId));
    return dispatch.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, args);
  }
}
