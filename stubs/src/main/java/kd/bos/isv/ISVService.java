/*
 * Stand-in for the host's ISV service: the ISVs that follow the standard rule (the platform's own
 * developers) are those of the setting isv.standard (comma-separated); every other ISV is a third
 * party.
 */
package kd.bos.isv;

import java.util.Arrays;

public class ISVService {
  public static boolean hasStandardRule(String isv) {
    return Arrays.asList(System.getProperty("isv.standard", "").split(",")).contains(isv);
  }
}
