/*
 * Stand-in for the host's proxy of the plug-ins of an extension point. The plug-ins of a point are
 * new instances of the classes that the setting of the point's name lists (comma-separated).
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class PluginProxy<T> {
  private final List<T> plugins;

  public PluginProxy(List<T> plugins) {
    this.plugins = plugins;
  }

  public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
    List<T> plugins = new ArrayList<>();
    for (String name : System.getProperty(extPointName, "").split(",")) {
      if (!name.trim().isEmpty()) {
        try {
          plugins.add(type.cast(TypesContainer.getOrRegister(name.trim()).newInstance()));
        } catch (ReflectiveOperationException e) {
          throw new KDException(e, new ErrorCode("PluginNotCreated", "Plug-in %s of %s cannot be created."), name, extPointName);
        }
      }
    }
    return new PluginProxy<>(plugins);
  }

  /** The standard plug-in of the point, then the plug-ins of its setting. */
  public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
    PluginProxy<T> proxy = create(type, extPointName);
    proxy.plugins.add(0, defaultPlugin);
    return proxy;
  }

  public List<T> getPlugins() {
    return plugins;
  }

  public <R> List<R> callBefore(Function<T, R> call) {
    return callReplace(call);
  }

  /** Calls each plug-in in turn and gives their results in that order. */
  public <R> List<R> callReplace(Function<T, R> call) {
    List<R> results = new ArrayList<>();
    for (T plugin : plugins) {
      results.add(call.apply(plugin));
    }
    return results;
  }
}
