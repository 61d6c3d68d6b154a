/*
 * Stand-in for the host's request context: the current user (id 0 until one is set), account and
 * audit of a request. One context per thread; the Host and the tests work in the context of their
 * own thread.
 */
package kd.bos.context;

import kd.bos.audit.Audit;

public class RequestContext {
  private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

  private final Audit audit = new Audit();
  private long currUserId;

  public static RequestContext get() {
    return CURRENT.get();
  }

  public Audit getAudit() {
    return audit;
  }

  public long getCurrUserId() {
    return currUserId;
  }

  public void setCurrUserId(long currUserId) {
    this.currUserId = currUserId;
  }
}
