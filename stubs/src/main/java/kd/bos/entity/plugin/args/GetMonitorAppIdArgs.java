/*
 * Stand-in for the host's arguments in which an audit-log field plug-in names the apps it serves.
 */
package kd.bos.entity.plugin.args;

import java.util.HashSet;
import java.util.Set;

public class GetMonitorAppIdArgs {
  private final Set<String> needMonitorAppId = new HashSet<>();

  public Set<String> getNeedMonitorAppId() {
    return needMonitorAppId;
  }
}
