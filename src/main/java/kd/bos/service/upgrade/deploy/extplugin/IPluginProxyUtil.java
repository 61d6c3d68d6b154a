/*
 * Builds the plugin proxy of an extension point around its standard plugin.
 */
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.extplugin.PluginProxy;

public interface IPluginProxyUtil {
	<T> PluginProxy<T> create(T defaultPlugin, Class<T> type);
}
