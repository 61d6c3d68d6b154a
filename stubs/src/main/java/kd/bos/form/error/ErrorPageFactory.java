/*
 * Stand-in for the host's error pages: the engine's form that tells why a form cannot be opened.
 */
package kd.bos.form.error;

import kd.bos.exception.ErrorPageCode;

public class ErrorPageFactory {
  public static String get(ErrorPageCode code) {
    return code == ErrorPageCode.FORBIDDEN ? "bos_forbidden" : "bos_notfound";
  }
}
