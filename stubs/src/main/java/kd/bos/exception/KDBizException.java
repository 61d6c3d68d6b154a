/*
 * Stand-in for the host's business exception: a message for the user, with no error code or with
 * one.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
  public KDBizException(String message) {
    super(new ErrorCode(null, message));
  }

  public KDBizException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }
}
