/*
 * Stand-in for the host's common error codes; the message is the text the caller passes.
 */
package kd.bos.exception;

public class BosErrorCode {
  public static final ErrorCode bOS = new ErrorCode("bos", "%s");
  public static final ErrorCode sQL = new ErrorCode("sql", "%s");
  public static final ErrorCode mqException = new ErrorCode("mqException", "%s");
}
