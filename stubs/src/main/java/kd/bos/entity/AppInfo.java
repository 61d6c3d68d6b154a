/*
 * Stand-in for the host's app information: the app, its number and the cloud it belongs to.
 */
package kd.bos.entity;

public class AppInfo {
  private final String id;
  private final String cloudId;
  private String number;

  public AppInfo(String id, String cloudId) {
    this.id = id;
    this.cloudId = cloudId;
  }

  public String getId() {
    return id;
  }

  public String getCloudId() {
    return cloudId;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }
}
