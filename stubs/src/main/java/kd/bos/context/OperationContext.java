/*
 * Stand-in for the host's operation context of the current thread: the app, form and operation
 * that the work in hand belongs to (read by the host's log and audit).
 */
package kd.bos.context;

public class OperationContext {
  private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

  private String appId;
  private String formId;
  private String formName;
  private String opMethod;

  public static OperationContext get() {
    return CURRENT.get();
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public void setFormName(String formName) {
    this.formName = formName;
  }

  public void setOpMethod(String opMethod) {
    this.opMethod = opMethod;
  }
}
