/*
 * Forwards an upgrade plugin's before- and after-SQL hooks to a remote service chosen by cloud and
 * app number, and returns what that service produces as an UpgradeResult. setDispatchParams must
 * run before either hook, and setScriptPluginName too when the target is bos/bos. Both hooks pick
 * a transport the same way: UpgradePluginServiceHelper when the strategy is a PreUpgradeStrategy,
 * otherwise a DispatchService found through ServiceLookup. The bos/bos target gets five arguments
 * and one call, while other apps get four arguments and fall back from the ...WithResult method to
 * the map-returning method.
 */
package kd.bos.service.upgrade;

import java.util.Map;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.form.upgrade.AbstractUpgradePlugin;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.upgrade.process.UpgradePluginServiceHelper;

public class StandUpgradePlugin extends AbstractUpgradePlugin {

	private String cloudNumber;
	private String appNumber;
	private String pluginName;
	/**
	 * Only the bos/bos branch sends this value, as the fifth call argument.
	 */
	private String scriptPluginName;

	private static final String CLOUD_BOS = "bos";
	private static final String APP_BOS = "bos";

	public void setDispatchParams(String cloudNumber, String appNumber, String pluginName) {
		// Lower-casing lets the "bos" checks match any letter case; a null stays null, so the bos
		// branch is skipped and serviceLookup later calls toUpperCase on it.
		this.cloudNumber = cloudNumber == null ? cloudNumber : cloudNumber.toLowerCase();
		this.appNumber = appNumber == null ? appNumber : appNumber.toLowerCase();
		this.pluginName = pluginName;
		// The plugin name serves both as the remote service name and as the base class's qualified
		// name.
		this.setClassQualifiedName(pluginName);
	}

	@Override
	public UpgradeResult afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result;
		Map<String, Object> resultMap;

		// Default argument list for non-bos apps: version, iteration, database key, SQL file name.
		Object[] params = new Object[] { ver, iteration, dbKey, sqlFileName };

		// Cloud "BOS" with app "Bos" is stored as "bos"/"bos" and takes this branch, which makes
		// one call and never falls back to afterExecuteSql.
		if (CLOUD_BOS.equals(cloudNumber) && APP_BOS.equals(appNumber)) {
			params = new Object[] { ver, iteration, dbKey, sqlFileName, this.scriptPluginName };
			// The strategy decides the transport on every path, so each invoke pair below must be
			// kept in step.
			if (this.getStrategy() instanceof PreUpgradeStrategy) {
				result = (UpgradeResult) UpgradePluginServiceHelper.invoke(cloudNumber, appNumber, pluginName,
						"afterExecuteSqlWithResult", params);
			} else {
				result = (UpgradeResult) invokeBOSService(cloudNumber, appNumber, pluginName, "afterExecuteSqlWithResult",
						params);
			}

			// A null from the service becomes an empty UpgradeResult, so this branch never returns
			// null.
			if (result == null) {
				result = new UpgradeResult();
			}

			return result;
		}

		if (this.getStrategy() instanceof PreUpgradeStrategy) {
			result = (UpgradeResult) UpgradePluginServiceHelper.invoke(cloudNumber, appNumber, pluginName,
					"afterExecuteSqlWithResult", params);
		} else {
			result = invokeBizService(cloudNumber, appNumber, pluginName, "afterExecuteSqlWithResult", params);
		}

		// Any non-null result wins; only a null triggers the second call to the map-returning
		// method.
		if (null != result) {
			return result;
		}

		if (this.getStrategy() instanceof PreUpgradeStrategy) {
			resultMap = (Map<String, Object>) UpgradePluginServiceHelper.invoke(cloudNumber, appNumber, pluginName,
					"afterExecuteSql", params);
		} else {
			resultMap = invokeBizService(cloudNumber, appNumber,pluginName, "afterExecuteSql", params);
		}

		// The map from the fallback call is wrapped as-is; whatever UpgradeResult's constructor
		// does with it decides the outcome.
		return new UpgradeResult(resultMap);
	}

	/**
	 * Same two-branch dispatch and fallback as afterExecuteSql, using the beforeExecuteSql method
	 * names.
	 */
	@Override
	public UpgradeResult beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result;
		Map<String, Object> resultMap;

		Object[] params = new Object[] { ver, iteration, dbKey, sqlFileName };

		if (CLOUD_BOS.equals(cloudNumber) && APP_BOS.equals(appNumber)) {
			params = new Object[] { ver, iteration, dbKey, sqlFileName, this.scriptPluginName };
			if (this.getStrategy() instanceof PreUpgradeStrategy) {
				result = (UpgradeResult) UpgradePluginServiceHelper.invoke(cloudNumber, appNumber, pluginName,
						"beforeExecuteSqlWithResult", params);
			} else {
				result = (UpgradeResult) invokeBOSService(cloudNumber, appNumber, pluginName, "beforeExecuteSqlWithResult",
						params);
			}

			if (result == null) {
				result = new UpgradeResult();
			}

			return result;
		}

		if (this.getStrategy() instanceof PreUpgradeStrategy) {
			result = (UpgradeResult) UpgradePluginServiceHelper.invoke(cloudNumber, appNumber, pluginName,
					"beforeExecuteSqlWithResult", params);
		} else {
			result = invokeBizService(cloudNumber, appNumber, pluginName, "beforeExecuteSqlWithResult", params);
		}

		if (null != result) {
			return result;
		}

		if (this.getStrategy() instanceof PreUpgradeStrategy) {
			resultMap = (Map<String, Object>) UpgradePluginServiceHelper.invoke(cloudNumber, appNumber, pluginName,
					"beforeExecuteSql", params);
		} else {
			resultMap = invokeBizService(cloudNumber, appNumber,pluginName, "beforeExecuteSql", params);
		}

		return new UpgradeResult(resultMap);
	}

	public String getScriptPluginName() {
		return scriptPluginName;
	}

	public void setScriptPluginName(String scriptPluginName) {
		this.scriptPluginName = scriptPluginName;
	}

	private static Object invokeBOSService(String cloudId, String appId, String serviceName, String methodName,
			Object... paras) {
		DispatchService service;
		// The span is named "<app>.<service>" with the method as operation, and try-with-resources
		// closes it even when the invoke throws.
		try (EntityTraceSpan span = EntityTracer.create(appId + "." + serviceName, methodName)) {
			service = serviceLookup(cloudId, appId);

			// bos services are always resolved through the fixed kd.bos.service factory, not one
			// derived from the cloud and app.
			return service.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, paras);
		}
	}

	private static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... paras) {
		Object result;
		DispatchService service;
		try (EntityTraceSpan span = EntityTracer.create(appId + "." + serviceName, methodName)) {
			service = serviceLookup(cloudId, appId);

			// The factory class is derived from the numbers: cloud "fi" and app "gl" give
			// "kd.fi.gl.servicehelper.ServiceFactory".
			String factory = String.format("kd.%s.%s.servicehelper.ServiceFactory", cloudId, appId);
			result = service.invoke(factory, serviceName, methodName, paras);

			// The cast is unchecked, so a wrong return type only fails at the caller's cast.
			return (T) result;
		}
	}

	private static DispatchService serviceLookup(String cloudId, String appId) {
		// The cloud is upper-cased here and the app keeps the lower case set by setDispatchParams.
		String serviceAppId = ServiceLookup.getServiceAppId(cloudId.toUpperCase(), appId);
		return ServiceLookup.lookup(DispatchService.class, serviceAppId);
	}
}
