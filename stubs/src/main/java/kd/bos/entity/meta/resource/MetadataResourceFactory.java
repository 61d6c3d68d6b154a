/*
 * Stand-in for the host's factory of the metadata resource provider. The stand-in keeps no cache
 * of language resources, so clearing an app's cache finds nothing to clear.
 */
package kd.bos.entity.meta.resource;

public class MetadataResourceFactory {
  public static ResourceProvider getResourceProvider() {
    return new ResourceProvider();
  }

  public static class ResourceProvider {
    public void clearResDBCache(String appNumber) {
    }
  }
}
