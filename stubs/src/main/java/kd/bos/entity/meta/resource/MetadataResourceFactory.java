/*
 * Stand-in for the host's language resources of metadata. The stand-in caches no resources, so its
 * provider has nothing to clear.
 */
package kd.bos.entity.meta.resource;

import java.util.Locale;

public class MetadataResourceFactory {
  private static final ResourceProvider PROVIDER = new ResourceProvider();

  public static ResourceProvider getResourceProvider() {
    return PROVIDER;
  }

  public static class ResourceProvider {
    public void clearResBundleCache(String appNumber, Locale locale) {
    }

    public void clearResDBCache(String appNumber, Locale locale) {
    }
  }
}
