/*
 * Stand-in for the host's resource bundles: no translations are held, so the default text is the
 * text.
 */
package kd.bos.bundle;

public class Resources {
  public static String get(String project, String key, String defaultText, Object... args) {
    return args.length == 0 ? defaultText : String.format(defaultText, args);
  }
}
