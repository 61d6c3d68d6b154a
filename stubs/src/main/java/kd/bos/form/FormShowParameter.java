/*
 * Stand-in for the host's show parameter: how a form is opened as a page (form, page ids, app,
 * session, data row, status and custom parameters). A JSON bean; its form config comes from FormMetadataCache.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillOperationStatus;

public class FormShowParameter {
  private static final Map<String, Class<?>> P_TYPES = new ConcurrentHashMap<>();

  private String formId;
  private String pageId;
  private String rootPageId;
  private String parentPageId;
  private String appId;
  private String caption;
  private String sessionId;
  private String shareId;
  private String permissionItemId;
  private Object pkId;
  private BillOperationStatus billStatus;
  private boolean hasRight;
  private int cancelRight;
  private boolean cancelDataRight;
  private boolean runtimeMetaChanged;
  private Map<String, Object> customParams = new HashMap<>();
  private final OpenStyle openStyle = new OpenStyle();

  /** Registers a show-parameter type by name. */
  public static void putPTypes(String name, Class<?> type) {
    P_TYPES.put(name, type);
  }

  public FormConfig getFormConfig() {
    return FormMetadataCache.getFormConfig(formId);
  }

  public String getFormName() {
    FormConfig config = caption == null ? getFormConfig() : null;
    return config == null ? caption : config.getCaption();
  }

  public String getServiceAppId() {
    FormConfig config = appId == null ? getFormConfig() : null;
    return config == null ? appId : config.getAppId();
  }

  public String getIdentifyFormId() {
    return formId;
  }

  public QingCachedFormParameter createQingCachedFormParameter() {
    QingCachedFormParameter parameter = new QingCachedFormParameter();
    parameter.setFormId(formId);
    return parameter;
  }

  public Object getCustomParam(String name) {
    return customParams.get(name);
  }

  public void setCustomParam(String name, Object value) {
    customParams.put(name, value);
  }

  public OpenStyle getOpenStyle() {
    return openStyle;
  }

  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public String getPageId() {
    return pageId;
  }

  public void setPageId(String pageId) {
    this.pageId = pageId;
  }

  public String getRootPageId() {
    return rootPageId;
  }

  public void setRootPageId(String rootPageId) {
    this.rootPageId = rootPageId;
  }

  public String getParentPageId() {
    return parentPageId;
  }

  public void setParentPageId(String parentPageId) {
    this.parentPageId = parentPageId;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getCaption() {
    return caption;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getShareId() {
    return shareId;
  }

  public void setShareId(String shareId) {
    this.shareId = shareId;
  }

  public String getPermissionItemId() {
    return permissionItemId;
  }

  public void setPermissionItemId(String permissionItemId) {
    this.permissionItemId = permissionItemId;
  }

  /** The key of the data row that the page shows. */
  public Object getPkId() {
    return pkId;
  }

  public void setPkId(Object pkId) {
    this.pkId = pkId;
  }

  public BillOperationStatus getBillStatus() {
    return billStatus;
  }

  public void setBillStatus(BillOperationStatus billStatus) {
    this.billStatus = billStatus;
  }

  /** Whether the caller has checked the right to open the form already. */
  public boolean isHasRight() {
    return hasRight;
  }

  public void setHasRight(boolean hasRight) {
    this.hasRight = hasRight;
  }

  public int getCancelRight() {
    return cancelRight;
  }

  public void setCancelRight(int cancelRight) {
    this.cancelRight = cancelRight;
  }

  public boolean isCancelDataRight() {
    return cancelDataRight;
  }

  public void setCancelDataRight(boolean cancelDataRight) {
    this.cancelDataRight = cancelDataRight;
  }

  public boolean isRuntimeMetaChanged() {
    return runtimeMetaChanged;
  }

  public void setRuntimeMetaChanged(boolean runtimeMetaChanged) {
    this.runtimeMetaChanged = runtimeMetaChanged;
  }

  public Map<String, Object> getCustomParams() {
    return customParams;
  }

  public void setCustomParams(Map<String, Object> customParams) {
    this.customParams = customParams == null ? new HashMap<>() : customParams;
  }
}
