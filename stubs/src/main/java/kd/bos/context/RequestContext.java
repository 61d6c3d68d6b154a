/*
 * Stand-in for the host's request context: the current tenant, account, user, session, client and
 * audit of a request. One context per thread; the Host and the tests work in the context of their
 * own thread, which starts with the values below (a Host line can set others with
 * "kd.bos.context.RequestContext set {json}").
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.audit.Audit;
import kd.bos.lang.Lang;

public class RequestContext implements Cloneable {
  private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

  private Audit audit = new Audit();
  private String tenantId = "tenant";
  private String accountId = "account";
  private String userId = "1";
  private String uid;
  private String globalSessionId = "session";
  private String traceId = UUID.randomUUID().toString().replace("-", "");
  private String client = "web";
  private String clientUrl;
  private String queryString = "";
  private Lang lang = Lang.zh_CN;

  public static RequestContext get() {
    return CURRENT.get();
  }

  /** A new context with the starting values, made the current one of this thread. */
  public static RequestContext create() {
    RequestContext context = new RequestContext();
    CURRENT.set(context);
    return context;
  }

  /** Makes the context the current one of this thread; none (null) starts it afresh. */
  public static void set(RequestContext context) {
    if (context == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(context);
    }
  }

  /** Makes a copy of the context the current one of this thread (as a worker thread does). */
  public static void copyAndSet(RequestContext context) {
    try {
      CURRENT.set((RequestContext) context.clone());
    } catch (CloneNotSupportedException never) {
      throw new IllegalStateException(never);
    }
  }

  public Audit getAudit() {
    return audit;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public long getCurrUserId() {
    return userId == null ? 0L : Long.parseLong(userId);
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getGlobalSessionId() {
    return globalSessionId;
  }

  public void setGlobalSessionId(String globalSessionId) {
    this.globalSessionId = globalSessionId;
  }

  public String getTraceId() {
    return traceId;
  }

  public void setTraceId(String traceId) {
    this.traceId = traceId;
  }

  public String getClient() {
    return client;
  }

  public void setClient(String client) {
    this.client = client;
  }

  public String getClientUrl() {
    return clientUrl;
  }

  public void setClientUrl(String clientUrl) {
    this.clientUrl = clientUrl;
  }

  public String getQueryString() {
    return queryString;
  }

  public void setQueryString(String queryString) {
    this.queryString = queryString;
  }

  public Lang getLang() {
    return lang;
  }

  public void setLang(Lang lang) {
    this.lang = lang;
  }
}
