/*
 * Stand-in for the host's summary of a form design to rebuild: its ids, model, app, database
 * route, and the versions of its design (merged) and of its runtime metadata.
 */
package kd.bos.metadata;

public class BuildFormDesignMeta {
  private String id;
  private String number;
  private String modelType;
  private String devType;
  private String masterId;
  private String bizAppId;
  private String dbRouteKey;
  private String runtimeVer;
  private String mergeVersion;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public String getModelType() {
    return modelType;
  }

  public void setModelType(String modelType) {
    this.modelType = modelType;
  }

  public void setDevType(String devType) {
    this.devType = devType;
  }

  public void setMasterId(String masterId) {
    this.masterId = masterId;
  }

  public String getBizAppId() {
    return bizAppId;
  }

  public void setBizAppId(String bizAppId) {
    this.bizAppId = bizAppId;
  }

  public String getDbRouteKey() {
    return dbRouteKey;
  }

  public void setDbRouteKey(String dbRouteKey) {
    this.dbRouteKey = dbRouteKey;
  }

  public String getRuntimeVer() {
    return runtimeVer;
  }

  public void setRuntimeVer(String runtimeVer) {
    this.runtimeVer = runtimeVer;
  }

  public String getMergeVersion() {
    return mergeVersion;
  }

  public void setMergeVersion(String mergeVersion) {
    this.mergeVersion = mergeVersion;
  }
}
