/*
 * Stand-in for the host's dispatch helper, which calls a service of another app. The stand-in
 * holds the services in this host: the service is the class <factory package>.<service name>,
 * created for the call, and the method the one of that name that takes as many arguments.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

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
}
