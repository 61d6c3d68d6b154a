/*
 * Stand-in for the host's key of an app's parameters: app, view type, organisation, account book.
 */
package kd.bos.entity.param;

import java.util.Objects;

public class AppParam {
  private String appId;
  private String viewType;
  private Long orgId;
  private Long actBookId;

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getViewType() {
    return viewType;
  }

  public void setViewType(String viewType) {
    this.viewType = viewType;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getActBookId() {
    return actBookId;
  }

  public void setActBookId(Long actBookId) {
    this.actBookId = actBookId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AppParam)) {
      return false;
    }
    AppParam p = (AppParam) o;
    return Objects.equals(appId, p.appId) && Objects.equals(viewType, p.viewType) && Objects.equals(orgId, p.orgId)
        && Objects.equals(actBookId, p.actBookId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(appId, viewType, orgId, actBookId);
  }
}
