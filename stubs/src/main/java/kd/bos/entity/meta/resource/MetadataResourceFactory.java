/*
 * Stand-in for the host's metadata resources: the time this service loaded them.
 */
package kd.bos.entity.meta.resource;

public class MetadataResourceFactory {
  private static final Long SERVICE_LOAD_TIME = System.currentTimeMillis();

  public static Long getServiceLoadTime() {
    return SERVICE_LOAD_TIME;
  }
}
