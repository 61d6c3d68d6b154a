/*
 * Stand-in for the host's reader of app designs. The stand-in reads none, so it finds no app design
 * (a gray deploy's copy of the live apps skips those the group holds: MetaDeploy.deploySuperMetas).
 */
package kd.bos.metadata.devportal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.upgrade.UpgradeStrategy;

public class AppDesignMetaReader {
  public void setAppGroup(String appGroup) {
  }

  public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
  }

  public Map<String, String> getAllOriAppNumbers() {
    return new HashMap<>();
  }

  public Set<String> getExistAppMetas(Set<String> appIds) {
    return new HashSet<>();
  }

  public String getAppIdByNumber(String appNumber) {
    return null;
  }

  public void removeAppNumberAndIdCache(String appId, String appNumber) {
  }
}
