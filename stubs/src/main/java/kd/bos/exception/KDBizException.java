/*
 * Stand-in for the host's business exception: a message for the user, with no error code.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
  public KDBizException(String message) {
    super(new ErrorCode(null, message));
  }
}
