/*
 * Builds the host's plugin proxy for an extension point named by its interface: the standard
 * plugin first, then the extension plugins the host has registered for it.
 */
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.extplugin.PluginProxy;

public class PluginProxyImpl implements IPluginProxyUtil {
	@Override
	public <T> PluginProxy<T> create(T defaultPlugin, Class<T> type) {
		return PluginProxy.create(defaultPlugin, type, type.getName());
	}
}
