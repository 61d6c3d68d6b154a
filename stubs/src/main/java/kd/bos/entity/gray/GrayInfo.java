/*
 * Stand-in for the host's record of a gray release: its app group, version, creation time and
 * release status.
 */
package kd.bos.entity.gray;

import java.util.Date;

public class GrayInfo {
  private String appGroup;
  private String ver;
  private Date createTime;
  private String releaseStatus;

  public String getAppGroup() {
    return appGroup;
  }

  public void setAppGroup(String appGroup) {
    this.appGroup = appGroup;
  }

  public void setVer(String ver) {
    this.ver = ver;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public String getReleaseStatus() {
    return releaseStatus;
  }

  public void setReleaseStatus(String releaseStatus) {
    this.releaseStatus = releaseStatus;
  }
}
