/*
 * Stand-in for the host's platform error codes.
 */
package kd.bos.exception;

public class BosErrorCode {
  public static final ErrorCode bOS = new ErrorCode("bos", "%s");
  public static final ErrorCode sQL = new ErrorCode("sql", "%s");
  public static final ErrorCode mqException = new ErrorCode("mqException", "%s");
  public static final ErrorCode methodInvocation = new ErrorCode("bos.methodInvocation", "%s");
  public static final ErrorCode beanNotOfRequiredType = new ErrorCode("bos.beanNotOfRequiredType", "%s");
  public static final ErrorCode operateKeyNotValid = new ErrorCode("bos.operateKeyNotValid", "%s");
}
