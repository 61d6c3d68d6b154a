/*
 * Stand-in for the host's reader of base-data entity metadata. The stand-in keeps no local cache of
 * it, so there is nothing to remove.
 */
package kd.bos.metadata.entity.businessfield;

public class BasedataEntitymetaReader {
  public static void removeLocalCache() {
  }
}
