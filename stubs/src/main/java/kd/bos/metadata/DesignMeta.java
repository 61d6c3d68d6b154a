/*
 * Stand-in for the host's design metadata of a form or entity: its model type, the ids it inherits
 * from (comma-separated), its app and its isv.
 */
package kd.bos.metadata;

public class DesignMeta extends AbstractDesignMeta {
  private String modelType;
  private String inheritPath;
  private String bizappId;
  private String isv;

  public String getModelType() {
    return modelType;
  }

  public void setModelType(String modelType) {
    this.modelType = modelType;
  }

  public String getInheritPath() {
    return inheritPath;
  }

  public void setInheritPath(String inheritPath) {
    this.inheritPath = inheritPath;
  }

  public String getBizappId() {
    return bizappId;
  }

  public void setBizappId(String bizappId) {
    this.bizappId = bizappId;
  }

  public String getIsv() {
    return isv;
  }

  public void setIsv(String isv) {
    this.isv = isv;
  }
}
