/*
 * Stand-in for the host's distributed caches of runtime metadata. The stand-in caches no runtime
 * metadata: nothing is found and there is nothing to remove.
 */
package kd.bos.metadata.dao;

public class MetaCacheUtils {
  public static String getDistributeCache(String number, String kind, int type) {
    return null;
  }

  public static void removeDistributeCache(String[] numbers) {
  }

  public static void removeAppmetaDistributeCache(String appNumber) {
  }

  public static void removeAppmetaDistributeCache(String appGroup, String appNumber) {
  }
}
