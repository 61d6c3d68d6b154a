/*
 * Stand-in for the host's ISV service. The current ISV is the setting isv.id (none when unset);
 * an ISV follows the standard rule when it is blank (the platform's own) or listed in the setting
 * isv.standard (comma-separated ids).
 */
package kd.bos.isv;

import java.util.Arrays;

public class ISVService {
  public static ISVInfo getISVInfo() {
    return new ISVInfo(System.getProperty("isv.id"));
  }

  public static boolean hasStandardRule(String isv) {
    return isv == null || isv.trim().isEmpty()
        || Arrays.asList(System.getProperty("isv.standard", "").split("\\s*,\\s*")).contains(isv.trim());
  }
}
