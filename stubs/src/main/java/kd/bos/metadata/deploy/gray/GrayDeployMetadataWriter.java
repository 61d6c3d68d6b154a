/*
 * Stand-in for the host's writer of gray-release metadata of an app group. The stand-in keeps no
 * gray copies of the metadata tables, so releasing or dropping them has nothing to do.
 */
package kd.bos.metadata.deploy.gray;

public class GrayDeployMetadataWriter {
  public GrayDeployMetadataWriter(String appGroup) {
  }

  public void releaseGray() {
  }

  public void dropGrayTable() {
  }

  public void dropGrayBackTable() {
  }
}
