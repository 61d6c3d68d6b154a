/*
 * Stand-in for the host's product-version service. The stand-in keeps no version cache, so the
 * stored versions are always read afresh and clearing has nothing to do.
 */
package kd.bos.dbversion;

public class IndustryVersionService {
  public static void clearCache(String productNumber, String isv) {
  }

  public static void clearCache(String productNumber, String isv, String productName) {
  }
}
