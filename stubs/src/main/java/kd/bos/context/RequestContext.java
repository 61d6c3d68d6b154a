/*
 * Stand-in for the host's request context: the current user, account and audit of a request.
 * One context per thread; the Host and the tests work in the context of their own thread. The
 * user id starts as the setting userId (default 0).
 */
package kd.bos.context;

import kd.bos.audit.Audit;

public class RequestContext {
  private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

  private final Audit audit = new Audit();
  private String userId = System.getProperty("userId", "0");

  public static RequestContext get() {
    return CURRENT.get();
  }

  public Audit getAudit() {
    return audit;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public long getCurrUserId() {
    return Long.parseLong(userId);
  }
}
