/*
 * Stand-in for the host's serialization failure.
 */
package kd.bos.dataentity.exception;

public class SerializationException extends RuntimeException {
  public SerializationException(String message) {
    super(message);
  }
}
