/*
 * Stand-in for the host's proxy of an extension point's plugins: the standard plugin and the
 * extension plugins registered for the point, which the stand-in host has none of.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
  private final List<T> plugins = new ArrayList<>();

  public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
    PluginProxy<T> proxy = new PluginProxy<>();
    proxy.plugins.add(defaultPlugin);
    return proxy;
  }

  /** Calls each plugin in turn and collects what they answer. */
  public <R> List<R> callBefore(Function<T, R> call) {
    List<R> results = new ArrayList<>();
    plugins.forEach(p -> results.add(call.apply(p)));
    return results;
  }
}
