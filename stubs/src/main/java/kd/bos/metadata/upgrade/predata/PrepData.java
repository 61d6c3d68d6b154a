/*
 * Stand-in for the host's record of data a pre-upgrade keeps for the final phase.
 */
package kd.bos.metadata.upgrade.predata;

import java.util.Date;

public class PrepData {
  private long pkId;
  private long upgradeId;
  private long taskId;
  private Date createTime;
  private PrepFileType prepFileType;
  private PrepDataType prepDataType;
  private String data;

  public long getPkId() {
    return pkId;
  }

  public void setPkId(long pkId) {
    this.pkId = pkId;
  }

  public long getUpgradeId() {
    return upgradeId;
  }

  public void setUpgradeId(long upgradeId) {
    this.upgradeId = upgradeId;
  }

  public long getTaskId() {
    return taskId;
  }

  public void setTaskId(long taskId) {
    this.taskId = taskId;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public PrepFileType getPrepFileType() {
    return prepFileType;
  }

  public void setPrepFileType(PrepFileType prepFileType) {
    this.prepFileType = prepFileType;
  }

  public PrepDataType getPrepDataType() {
    return prepDataType;
  }

  public void setPrepDataType(PrepDataType prepDataType) {
    this.prepDataType = prepDataType;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }
}
