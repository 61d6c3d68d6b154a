/*
 * Stand-in for the host's multilingual text: a map of language id to text.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleValue<String> {
  private static final long serialVersionUID = 1L;

  public LocaleString() {
  }

  public Object getItem(String lcid) {
    return get(lcid);
  }

  public void setItem(String lcid, String value) {
    put(lcid, value);
  }
}
