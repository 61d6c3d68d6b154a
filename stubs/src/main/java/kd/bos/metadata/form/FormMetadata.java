/*
 * Stand-in for the host's runtime metadata of a form.
 */
package kd.bos.metadata.form;

public class FormMetadata {
  private String id;
  private String entityId;
  private String isv;
  private String modelType;
  private String key;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }

  public void setIsv(String isv) {
    this.isv = isv;
  }

  public void setModelType(String modelType) {
    this.modelType = modelType;
  }

  public void setKey(String key) {
    this.key = key;
  }
}
