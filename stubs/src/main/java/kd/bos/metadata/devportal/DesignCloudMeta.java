/*
 * Stand-in for the host's design metadata of a cloud, stored in t_meta_bizcloud: its creator.
 */
package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.stub.Table;

@Table("t_meta_bizcloud")
public class DesignCloudMeta extends AbstractDesignMeta {
  private Long creater;

  public Long getCreater() {
    return creater;
  }

  public void setCreater(Long creater) {
    this.creater = creater;
  }
}
