/*
 * Stand-in for the host's record of one app in a gray release.
 */
package kd.bos.entity.gray;

public class GrayAppInfo {
  private final String appId;

  public GrayAppInfo(String appId) {
    this.appId = appId;
  }

  public String getAppId() {
    return appId;
  }
}
