/*
 * Stand-in for the host's string helper of kd.bos.util.
 */
package kd.bos.util;

public class StringUtils {
  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }
}
