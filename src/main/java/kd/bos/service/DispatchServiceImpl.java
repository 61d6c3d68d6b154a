/*
 * Dispatches a call, given a factory class name, a service name and a method name, to a cached
 * service object by reflection, inside a trace span and an audit record named mservice_cost.
 * invoke resolves the factory class through TypesContainer and gets the service object from the
 * factory's static getService(String). It keeps that object once per factory-plus-service key,
 * picks the method with findServiceMethod and invokes it. Both lookup maps are shared by all calls
 * and are concurrent. On a reflection failure setResponseError first records an error on the
 * ResponseHeader, and then a RuntimeException, or the service's own runtime exception, is thrown.
 */
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.response.ResponseHeader;

public class DispatchServiceImpl
  implements DispatchService
{
  private static final String AUDIT_NAME = "mservice_cost";
  public static final String BOS_MSERVICE_FORM = "bos-mservice-form";
  /**
   * Service instances keyed by factory class name and service name joined with a dot; only the
   * first instance stored for a key is ever used.
   */
  private Map<String, Object> serviceObjectMap = new ConcurrentHashMap();
  /**
   * Resolved methods keyed by class name, method name and argument count, for example
   * "a.B#save#2".
   */
  private Map<String, Method> serviceMethodMap = new ConcurrentHashMap();

  public Object invoke(String appServiceFacory, String serviceName, String methodName, Object... paras)
  {
    Class factory = TypesContainer.getOrRegister(appServiceFacory);
    String serviceKey = appServiceFacory + "." + serviceName;
    try {
      EntityTraceSpan span = EntityTracer.create(serviceKey, methodName);
      Throwable spanError = null;
      Object result;
      try {
        Auditable auditable = Audit.audit(AUDIT_NAME, new Object[] { serviceKey + '.' + methodName, paras });
        Throwable auditError = null;
        try {
          // putIfAbsent evaluates its argument first, so getService is still called on every
          // invocation; only the first result is kept and then read back on the next line.
          this.serviceObjectMap.putIfAbsent(serviceKey, factory.getMethod("getService", new Class[] { String.class }).invoke(null, new Object[] { serviceName }));
          Object serviceObject = this.serviceObjectMap.get(serviceKey);
          // Only the argument count selects the method, and a null paras array counts as zero
          // arguments.
          Method serviceMethod = findServiceMethod(serviceObject.getClass(), methodName, paras == null ? 0 : paras.length);
          Audit audit = RequestContext.get().getAudit();
          // Only the first service called in a request names the audit, so nested dispatches keep
          // the outer name.
          if (audit.getServiceName() == null) {
            audit.setServiceName(serviceName + '.' + methodName);
          }
          result = serviceMethod.invoke(serviceObject, paras);
        }
        catch (Throwable thrown)
        {
          auditError = thrown;

          throw thrown;
        } finally {
          // Closing in finally with addSuppressed keeps the original failure as the thrown
          // exception when close also fails; the same pattern closes the span below.
          if (auditable != null) if (auditError != null) try { auditable.close(); } catch (Throwable closeError) { auditError.addSuppressed(closeError); } else auditable.close();  
        }
      }
      catch (Throwable thrown)
      {
        spanError = thrown;

        throw thrown;
      } finally {
        if (span != null) if (spanError != null) try { span.close(); } catch (Throwable closeError) { spanError.addSuppressed(closeError); } else span.close();  
      }
      return result;
    }
    catch (NoSuchMethodException e) {
      setResponseError(e);
      String msg = String.format(ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]), new Object[] { Instance.getAppName(), serviceName, methodName, e.getMessage() });
      throw new RuntimeException(msg, e);
    }
    catch (SecurityException e) {
      setResponseError(e);
      String msg = String.format(ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]), new Object[] { Instance.getAppName(), serviceName, methodName, e.getMessage() });
      throw new RuntimeException(msg, e);
    }
    catch (IllegalAccessException e) {
      setResponseError(e);
      String msg = String.format(ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]), new Object[] { Instance.getAppName(), serviceName, methodName, e.getMessage() });
      throw new RuntimeException(msg, e);
    }
    catch (IllegalArgumentException e) {
      setResponseError(e);
      String msg = String.format(ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]), new Object[] { Instance.getAppName(), serviceName, methodName, e.getMessage() });
      throw new RuntimeException(msg, e);
    }
    catch (InvocationTargetException e) {
      // This message uses the target exception's message, because the wrapper thrown by
      // Method.invoke carries none of its own.
      String msg = String.format(ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]), new Object[] { Instance.getAppName(), serviceName, methodName, e.getTargetException().getMessage() });
      setResponseError(e);
      // A runtime exception thrown by the service method is rethrown unchanged, so callers see its
      // own type; checked ones are wrapped with the message above.
      if ((e.getTargetException() instanceof RuntimeException)) {
        throw ((RuntimeException)e.getTargetException());
      }
      throw new RuntimeException(msg, e.getTargetException());
    }
  }

  /**
   * For an invocation failure, walks the target's cause chain and hands the first KDException to
   * the response header so its own error code is kept. Otherwise, and for every other exception,
   * it builds an error code from "mserviceInvoke/" plus the exception's simple name, for example
   * mserviceInvoke/NoSuchMethodException.
   */
  private void setResponseError(Exception e)
  {
    if ((e instanceof InvocationTargetException)) {
      Throwable cause = ((InvocationTargetException)e).getTargetException();
      while (cause != null) {
        if ((cause instanceof KDException)) {
          ResponseHeader.get().error((KDException)cause);
          return;
        }
        cause = cause.getCause();
      }
    }
    ResponseHeader.get().error(new ErrorCode("mserviceInvoke/" + e.getClass().getSimpleName(), e.getMessage()));
  }

  /**
   * Matches a public method by case-insensitive name and exact parameter count, taking the first
   * one getMethods returns; argument types are not compared. A hit is cached. A miss throws
   * KDException and is not cached, so the next call searches again.
   */
  private Method findServiceMethod(Class<?> clazz, String method, int paramterLength)
  {
    String key = clazz.getName() + '#' + method + '#' + paramterLength;
    Method serviceMethod = this.serviceMethodMap.get(key);
    if (serviceMethod == null) {
      for (Method m : clazz.getMethods()) {
        if ((m.getName().equalsIgnoreCase(method)) && (m.getParameterCount() == paramterLength)) {
          serviceMethod = m;
          this.serviceMethodMap.putIfAbsent(key, m);
          break;
        }
      }
      if (serviceMethod == null) {
        throw new KDException(new ErrorCode("###", "Method %1$s.%2$s was not found."), new Object[] { clazz.getName(), method });
      }
      return serviceMethod;
    }
    return serviceMethod;
  }
}
