/*
 * Stand-in for the host's file helper: cleanString checks a path element and hands it back.
 */
package kd.bos.util;

public class FileUtils {
  public static String cleanString(String path) {
    if (path.indexOf('\0') >= 0) {
      throw new IllegalArgumentException("bad path: " + path);
    }
    return path;
  }
}
