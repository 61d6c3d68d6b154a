/*
 * Stand-in for the host's reasons why a form cannot be opened, by HTTP-like code.
 */
package kd.bos.exception;

public enum ErrorPageCode {
  FORBIDDEN(403), NOT_FOUND(404);

  private final int code;

  ErrorPageCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
