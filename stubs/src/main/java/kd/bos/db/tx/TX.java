/*
 * Stand-in for the host's transactions: requiresNew opens a transaction of its own on a new
 * connection; it is the thread's current one until its handle is closed. required joins the
 * current transaction, or opens one when there is none; notSupported runs the statements up to its
 * close outside any transaction.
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

  public static TXHandle required() {
    return current() != null ? new TXHandle(TXHandle.JOINED) : requiresNew();
  }

  public static TXHandle notSupported() {
    TXHandle handle = new TXHandle(TXHandle.NONE);
    OPEN.get().push(handle);
    return handle;
  }

  public static TXHandle current() {
    TXHandle top = OPEN.get().peek();
    return top == null || top.kind == TXHandle.NONE ? null : top;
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
