/*
 * Stand-in for the host's transactions: requiresNew opens a transaction of its own on a new
 * connection; it is the thread's current one until its handle is closed.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
  private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

  public static TXHandle requiresNew() {
    TXHandle handle = new TXHandle();
    OPEN.get().push(handle);
    return handle;
  }

  public static TXHandle current() {
    return OPEN.get().peek();
  }

  /** A request that ends in this error rolls back the thread's current transaction. */
  public static void setResponseException(Throwable e) {
    TXHandle handle = current();
    if (handle != null) {
      handle.markRollback();
    }
  }

  static void end(TXHandle handle) {
    OPEN.get().remove(handle);
  }
}
