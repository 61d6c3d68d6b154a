/*
 * Stand-in for the host's creator of the gray-release metadata tables of an app group; the
 * stand-in keeps no gray copies (see GrayDeployMetadataWriter).
 */
package kd.bos.metadata.deploy.gray;

public class GrayMetaTableCreator {
  public GrayMetaTableCreator(String appGroup) {
  }

  public void createTable() {
  }

  public void initAllAppGrayMeta() {
  }
}
