/*
 * Stand-in for the host's factory of parameter ("svc") services: the service of interface
 * a.b.IName is the class a.b.NameImpl beside it, one shared instance each.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ServiceSvcFactory {
  private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

  public static <T> T getService(Class<T> type) {
    return type.cast(SERVICES.computeIfAbsent(type, t -> {
      String name = t.getPackage().getName() + "." + t.getSimpleName().substring(1) + "Impl";
      try {
        return Class.forName(name).newInstance();
      } catch (ReflectiveOperationException e) {
        throw new KDException(e, new ErrorCode("ServiceNotFound", "Service %s was not found."), name);
      }
    }));
  }
}
