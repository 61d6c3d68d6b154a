/*
 * Stand-in for the host's multilingual resources: no translations are held, so the default text
 * that the caller gives is the text.
 */
package kd.bos.dataentity.resource;

public class ResManager {
  public static String loadKDString(String defaultText, String resKey, String system, Object... args) {
    return args.length == 0 ? defaultText : String.format(defaultText, args);
  }

  public static String loadKDString(String defaultText, String resKey, SubSystemType system, Object... args) {
    return loadKDString(defaultText, resKey, system.name(), args);
  }
}
