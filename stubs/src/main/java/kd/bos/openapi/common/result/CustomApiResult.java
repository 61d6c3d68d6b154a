/*
 * Stand-in for the host's open-API result: status, error code ("0" on success), message and data.
 */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
  private boolean status;
  private String errorCode;
  private String message;
  private T data;

  public static <T> CustomApiResult<T> success(T data) {
    CustomApiResult<T> result = new CustomApiResult<>();
    result.status = true;
    result.errorCode = "0";
    result.data = data;
    return result;
  }

  public static <T> CustomApiResult<T> fail(String errorCode, String message) {
    CustomApiResult<T> result = new CustomApiResult<>();
    result.errorCode = errorCode;
    result.message = message;
    return result;
  }

  public boolean isStatus() {
    return status;
  }

  public void setStatus(boolean status) {
    this.status = status;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public T getData() {
    return data;
  }

  public void setData(T data) {
    this.data = data;
  }
}
