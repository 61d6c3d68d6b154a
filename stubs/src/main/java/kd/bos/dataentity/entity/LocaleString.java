/*
 * Stand-in for the host's multi-language text: texts by language number (zh_CN, en_US, ...);
 * the locale value is the text of the current language, zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleValue<String> {
  public static final String CURRENT_LANG = "zh_CN";

  public LocaleString() {
  }

  public LocaleString(String value) {
    put(CURRENT_LANG, value);
  }

  public Object getItem(String lcid) {
    return get(lcid);
  }

  public void setItem(String lcid, String value) {
    put(lcid, value);
  }

  public String getLocaleValue() {
    return get(CURRENT_LANG);
  }

  @Override
  public String toString() {
    return getLocaleValue();
  }
}
