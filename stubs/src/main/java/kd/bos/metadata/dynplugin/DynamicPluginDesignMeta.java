/*
 * Stand-in for the host's design of dynamic plugins. The stand-in caches none, so there is nothing
 * to clear.
 */
package kd.bos.metadata.dynplugin;

import java.util.List;

public class DynamicPluginDesignMeta {
  public static void clearCacheByIds(List<Object> ids) {
  }
}
