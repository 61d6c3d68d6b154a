/*
 * Stand-in for the host's design metadata of a cloud: its creator.
 */
package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignCloudMeta extends AbstractDesignMeta {
  private Long creater;

  public Long getCreater() {
    return creater;
  }

  public void setCreater(Long creater) {
    this.creater = creater;
  }
}
