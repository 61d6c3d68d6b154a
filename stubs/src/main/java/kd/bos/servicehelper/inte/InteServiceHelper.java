/*
 * Stand-in for the host's internationalization service: the enabled languages are those of Lang,
 * each named in its own language; a user's format is the stand-in's plain FormatObject.
 */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.format.FormatObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceHelper {
  public static FormatObject getUserFormat(long userId) {
    return new FormatObject();
  }

  public static List<EnabledLang> getMultiLangEnabledLang() {
    List<EnabledLang> langs = new ArrayList<>();
    for (Lang lang : Lang.values()) {
      Locale locale = Locale.forLanguageTag(lang.name().replace('_', '-'));
      langs.add(new EnabledLang(lang.name(), locale.getDisplayName(locale)));
    }
    return langs;
  }
}
