/*
 * Stand-in for the host's metadata resources: the time this service loaded them, and the resource
 * provider. The stand-in keeps no cache of language resources, so clearing an app's cache finds
 * nothing to clear.
 */
package kd.bos.entity.meta.resource;

import java.util.Locale;

public class MetadataResourceFactory {
  private static final Long SERVICE_LOAD_TIME = System.currentTimeMillis();

  public static Long getServiceLoadTime() {
    return SERVICE_LOAD_TIME;
  }

  public static ResourceProvider getResourceProvider() {
    return new ResourceProvider();
  }

  public static class ResourceProvider {
    public void clearResDBCache(String appNumber) {
    }

    public void clearResDBCache(String appNumber, Locale locale) {
    }

    public void clearResBundleCache(String appNumber, Locale locale) {
    }
  }
}
