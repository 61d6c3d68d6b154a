/*
 * Stand-in for the host's stopwatch: the time since it was made.
 */
package kd.bos.util;

public class TimeSpan implements AutoCloseable {
  private final long start = System.currentTimeMillis();

  public long getCostMS() {
    return System.currentTimeMillis() - start;
  }

  @Override
  public void close() {
    // nothing to release
  }
}
