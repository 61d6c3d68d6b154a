/*
 * Stand-in for the host's response header of the current request, which carries its error.
 */
package kd.bos.response;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ResponseHeader {
  private static final ThreadLocal<ResponseHeader> CURRENT = ThreadLocal.withInitial(ResponseHeader::new);

  private ErrorCode errorCode;

  public static ResponseHeader get() {
    return CURRENT.get();
  }

  public void error(KDException e) {
    this.errorCode = new ErrorCode(e.getErrorCode().getCode(), e.getMessage());
  }

  public void error(ErrorCode errorCode) {
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
