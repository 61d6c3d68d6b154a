/*
 * Stand-in for the host's request context: the current user, account and audit of a request.
 * One context per thread; the Host and the tests work in the context of their own thread. The
 * account and tenant start as the settings accountId and tenantId; a pool thread takes over a
 * copy of the caller's context (copyAndSet).
 */
package kd.bos.context;

import kd.bos.audit.Audit;

public class RequestContext {
  private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

  private final Audit audit = new Audit();
  private String userId = System.getProperty("userId", "0");
  private String accountId = System.getProperty("accountId", "0");
  private String tenantId = System.getProperty("tenantId", "bos");
  private String traceId = Long.toHexString(System.nanoTime());

  public static RequestContext get() {
    return CURRENT.get();
  }

  public static RequestContext create() {
    RequestContext rc = new RequestContext();
    CURRENT.set(rc);
    return rc;
  }

  public static void set(RequestContext rc) {
    if (rc == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(rc);
    }
  }

  public static void copyAndSet(RequestContext rc) {
    RequestContext copy = new RequestContext();
    copy.accountId = rc.accountId;
    copy.tenantId = rc.tenantId;
    copy.traceId = rc.traceId;
    copy.userId = rc.userId;
    CURRENT.set(copy);
  }

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public String getTraceId() {
    return traceId;
  }

  public String getUserId() {
    return userId;
  }

  public Audit getAudit() {
    return audit;
  }
}
