/*
 * Stand-in for the host's design metadata of an app: its industry and creator.
 */
package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignAppMeta extends AbstractDesignMeta {
  private Long industryId;
  private Long creater;

  public Long getIndustryId() {
    return industryId;
  }

  public void setIndustryId(Long industryId) {
    this.industryId = industryId;
  }

  public Long getCreater() {
    return creater;
  }

  public void setCreater(Long creater) {
    this.creater = creater;
  }
}
