/*
 * Stand-in for the host's languages: a language by its locale id, and its locale.
 */
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
  zh_CN, en_US;

  public static Lang from(String name) {
    return valueOf(name);
  }

  public Locale getLocale() {
    String[] parts = name().split("_");
    return new Locale(parts[0], parts[1]);
  }
}
