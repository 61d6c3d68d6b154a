/*
 * Stand-in for the host's query timeout: while it is open, statements of this thread time out
 * after its seconds.
 */
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {
  private static final ThreadLocal<Integer> SECONDS = new ThreadLocal<>();

  public QueryTimeout(int seconds) {
    SECONDS.set(seconds);
  }

  public static Integer current() {
    return SECONDS.get();
  }

  @Override
  public void close() {
    SECONDS.remove();
  }
}
