/*
 * Stand-in for the host's light-analysis page parameter: the form, the analysed control and its
 * filter, kept as JSON.
 */
package kd.bos.form;

import kd.bos.dataentity.serialization.SerializationUtils;

public class QingCachedFormParameter {
  private String formId;
  private String controlKey;
  private String serializedFilterString;

  public static QingCachedFormParameter deSerialize(String json) {
    return SerializationUtils.fromJsonString(json, QingCachedFormParameter.class);
  }

  public String serialize() {
    return SerializationUtils.toJsonString(this);
  }

  public FormShowParameter createFormShowParameter() {
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId(formId);
    return parameter;
  }

  public String getFormId() {
    return formId;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public String getControlKey() {
    return controlKey;
  }

  public void setControlKey(String controlKey) {
    this.controlKey = controlKey;
  }

  public String getSerializedFilterString() {
    return serializedFilterString;
  }

  public void setSerializedFilterString(String serializedFilterString) {
    this.serializedFilterString = serializedFilterString;
  }
}
