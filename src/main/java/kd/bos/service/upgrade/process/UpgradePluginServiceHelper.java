/*
 * Calls a service method by reflection. It resolves a ServiceFactory class name from the cloud and
 * app ids and obtains the service through that factory's static getService(String). It then finds
 * the method by name and argument count and invokes it. Service objects and methods are cached in
 * static concurrent maps shared by all callers.
 */
package kd.bos.service.upgrade.process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;

public class UpgradePluginServiceHelper {

	public static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	private static final String CLOUD_BOS = "bos";
	private static final String APP_BOS = "bos";

	/**
	 * Keyed by factory class name plus "." plus service name.
	 */
	private static final Map<String,Object> serviceObjectMap = new ConcurrentHashMap<>(16);
	/**
	 * Keyed as class name#method#argument count.
	 */
	private static final Map<String,Method> serviceMethodMap = new ConcurrentHashMap<>(16);

	public static Object invoke(String cloudId, String appId, String serviceName, String methodName,Object... paras){
		try {
			String appServiceFacory = getServiceFactory(cloudId,appId);
			Class<?> factory = TypesContainer.getOrRegister(appServiceFacory);
			String serviceKey = appServiceFacory+"."+serviceName;
			// The getService argument is evaluated before putIfAbsent, so getService runs on every
			// call. Only the first instance stored for a key is kept and used.
			serviceObjectMap.putIfAbsent(serviceKey,factory.getMethod("getService", new Class<?>[] { String.class }).invoke(null, serviceName));
			Object serviceObject = serviceObjectMap.get(serviceKey);
			// A null varargs array counts as zero arguments.
			Method serviceMethod = findServiceMethod(serviceObject.getClass(), methodName, paras==null?0:paras.length);
			return serviceMethod.invoke(serviceObject, paras);
		} catch ( NoSuchMethodException | IllegalAccessException | IllegalArgumentException
				| SecurityException e) {
			String msg = String.format(
					ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]),
					Instance.getAppName(), serviceName, methodName, e.getMessage());
			throw new RuntimeException(msg,e);
		}catch(InvocationTargetException e){
			String msg = String.format(
					ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "DispatchServiceImpl_0", BOS_MSERVICE_FORM, new Object[0]),
					Instance.getAppName(), serviceName, methodName, e.getTargetException().getMessage());
			// A RuntimeException thrown by the target method is rethrown unchanged. Any other
			// target exception is wrapped with the formatted message.
			if(e.getTargetException() instanceof RuntimeException){
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg,e.getTargetException());
		}
	}

	/**
	 * Matches names case-insensitively and takes the first public method, from getMethods, with
	 * the right parameter count. Overloads with equal counts are not told apart, so whichever
	 * getMethods lists first is used and cached. Throws KDException when nothing matches.
	 */
	private static Method findServiceMethod(Class<?> clazz, String method, int paramterLength) {
		String key = clazz.getName() + '#' + method + '#' + paramterLength;
		Method serviceMethod = serviceMethodMap.get(key);
		if (serviceMethod == null) {
			Method[] allMethodList = clazz.getMethods();
			for (Method m : allMethodList) {
				if (m.getName().equalsIgnoreCase(method) && m.getParameterCount()==paramterLength) {
					serviceMethod = m;
					serviceMethodMap.put(key, m);
					break;
				}
			}

			if(serviceMethod == null) {
				throw new KDException(new ErrorCode("###", "Method %1$s.%2$s was not found."), new Object[] { clazz.getName(), method });
			}
		}
		return serviceMethod;
	}

	/**
	 * Both ids "bos" select the platform factory. Otherwise cloudId "c1" and appId "a1" give
	 * "kd.c1.a1.servicehelper.ServiceFactory".
	 */
	private static String getServiceFactory(String cloudId,String appId){
		if (CLOUD_BOS.equals(cloudId) && APP_BOS.equals(appId)) {
			return "kd.bos.service.ServiceFactory";
		}
		return String.format("kd.%s.%s.servicehelper.ServiceFactory", cloudId, appId);
	}
}
