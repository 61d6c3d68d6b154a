/*
 * Stand-in for the host's design of dynamic plugin bindings. The stand-in caches none, so there is
 * nothing to clear.
 */
package kd.bos.metadata.dynplugin;

import java.util.List;

public class DynamicPluginBindDesignMeta {
  public static void clearCacheByBindIds(List<Object> ids) {
  }
}
