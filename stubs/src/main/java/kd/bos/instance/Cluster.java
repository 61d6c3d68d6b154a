/*
 * Stand-in for the host's cluster information. The stand-in host is one node with no app-to-cloud
 * mapping of its own, so there is nothing to reload.
 */
package kd.bos.instance;

public class Cluster {
  public static void reloadAppCloudMapping() {
  }
}
