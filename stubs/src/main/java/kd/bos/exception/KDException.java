/*
 * Stand-in for the host's runtime exception: an error code whose message pattern is formatted
 * with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
  private final ErrorCode errorCode;

  public KDException(String message) {
    this(new ErrorCode(null, message));
  }

  public KDException(ErrorCode errorCode, Object... args) {
    this((Throwable) null, errorCode, args);
  }

  public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
    super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
