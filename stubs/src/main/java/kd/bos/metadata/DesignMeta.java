/*
 * Stand-in for the host's main design meta (a form or entity row): model type, app, ISV and
 * inherit path beside the XML in the main language.
 */
package kd.bos.metadata;

public abstract class DesignMeta extends AbstractDesignMeta {
  private String modelType;
  private String bizappId;
  private String isv;
  private String inheritPath;

  public String getModelType() {
    return modelType;
  }

  public void setModelType(String modelType) {
    this.modelType = modelType;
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

  public String getInheritPath() {
    return inheritPath;
  }

  public void setInheritPath(String inheritPath) {
    this.inheritPath = inheritPath;
  }
}
