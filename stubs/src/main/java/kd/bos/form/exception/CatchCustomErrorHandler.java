/*
 * Stand-in for the host's custom-error handling: an error that a registered handler declares
 * custom locks the page; this host registers no such handler.
 */
package kd.bos.form.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.form.IFormView;

public class CatchCustomErrorHandler {
  public static ErrorCode isCustomErrorAndLockPage(IFormView view, Throwable error) {
    return null;
  }
}
