/*
 * Stand-in for the host's request context: the current user, account, language and audit of a
 * request. One context per thread; the Host and the tests work in the context of their own thread.
 * A new context's user and account are the settings ctx.userId (default 0) and ctx.accountId
 * (default "0"); its language is zh_CN.
 */
package kd.bos.context;

import kd.bos.audit.Audit;
import kd.bos.lang.Lang;

public class RequestContext {
  private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

  private final Audit audit = new Audit();
  private long currUserId = Long.getLong("ctx.userId", 0L);
  private final String accountId = System.getProperty("ctx.accountId", "0");
  private final Lang lang = Lang.zh_CN;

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

  public String getAccountId() {
    return accountId;
  }

  public Lang getLang() {
    return lang;
  }
}
