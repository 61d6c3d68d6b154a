/*
 * Stand-in for the host's audit step, closed when the step ends.
 */
package kd.bos.audit;

public interface Auditable extends AutoCloseable {
  @Override
  void close();
}
