/*
 * Stand-in for the host's operation context: the app, form and operation that the current thread
 * works on, for monitoring and error reports.
 */
package kd.bos.context;

/**
 * One context per thread: get gives null until set is called, remove clears it; the fields are
 * plain properties.
 */
public class OperationContext {
  private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

  private String appId;
  private String formId;
  private String formName;
  private String opKey;
  private String opMethod;

  public static OperationContext get() {
    return CURRENT.get();
  }

  public static void set(OperationContext context) {
    CURRENT.set(context);
  }

  public static void remove() {
    CURRENT.remove();
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public String getFormName() {
    return formName;
  }

  public void setFormName(String formName) {
    this.formName = formName;
  }

  public String getOpKey() {
    return opKey;
  }

  public void setOpKey(String opKey) {
    this.opKey = opKey;
  }

  public String getOpMethod() {
    return opMethod;
  }

  public void setOpMethod(String opMethod) {
    this.opMethod = opMethod;
  }
}
