/*
 * Stand-in for the host's parameters of a metadata deploy: the app group of a gray deploy.
 */
package kd.bos.metadata.deploy;

public class DeployParameter {
  private String appGroup;

  public String getAppGroup() {
    return appGroup;
  }

  public void setAppGroup(String appGroup) {
    this.appGroup = appGroup;
  }
}
