/*
 * Stand-in for the host's multilingual resources: no translations are held, so the default text
 * that the caller gives is the text, and a text asked for by its key alone is the key.
 */
package kd.bos.dataentity.resource;

public class ResManager {
  public static String loadKDString(String defaultText, String resKey, String system, Object... args) {
    return args.length == 0 ? defaultText : String.format(defaultText, args);
  }

  public static String loadKDString(String defaultText, String resKey, SubSystemType system, Object... args) {
    return loadKDString(defaultText, resKey, system.name(), args);
  }

  public static String getKDString(String resKey, String system, Object... args) {
    return resKey;
  }
}
