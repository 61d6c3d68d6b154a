/*
 * Stand-in for the host's ORM failure.
 */
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
  public OrmException(String message, Throwable cause) {
    super(message, cause);
  }
}
