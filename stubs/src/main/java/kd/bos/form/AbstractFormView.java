/*
 * Stand-in for the host's base of the form views.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

public abstract class AbstractFormView implements IFormView {
  /** A non-empty result stops the request before its actions run; this host interrupts none. */
  public String checkAndInterruptNextRequest(List<Map<String, Object>> params) {
    return null;
  }
}
