/*
 * Stand-in for the host's record of one metadata in a gray release.
 */
package kd.bos.entity.gray;

public class MetaGrayInfo {
  private String id;
  private String number;
  private String name;
  private String modelType;
  private String appId;
  private String appGroup;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setModelType(String modelType) {
    this.modelType = modelType;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getAppGroup() {
    return appGroup;
  }

  public void setAppGroup(String appGroup) {
    this.appGroup = appGroup;
  }
}
