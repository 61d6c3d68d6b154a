/*
 * Stand-in for the host's open-API result: status, error code, message and data, as a bean that
 * JSON libraries read and write.
 */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
  private boolean status;
  private String errorCode;
  private String message;
  private T data;

  public static <T> CustomApiResult<T> success(T data) {
    CustomApiResult<T> result = new CustomApiResult<>();
    result.setStatus(true);
    result.setErrorCode("0");
    result.setData(data);
    return result;
  }

  public static <T> CustomApiResult<T> fail(String errorCode, String message) {
    CustomApiResult<T> result = new CustomApiResult<>();
    result.setErrorCode(errorCode);
    result.setMessage(message);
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
