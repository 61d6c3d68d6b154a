/*
 * Stand-in for the host's open-API exception: an error code and a message.
 */
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {
  private final ApiErrorCode errorCode;

  public OpenApiException(ApiErrorCode errorCode, String message) {
    this(errorCode, message, null);
  }

  public OpenApiException(ApiErrorCode errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public ApiErrorCode getErrorCode() {
    return errorCode;
  }
}
