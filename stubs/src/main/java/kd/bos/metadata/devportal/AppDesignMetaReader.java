/*
 * Stand-in for the host's reader of app designs. The stand-in stores no app designs (MetaDeploy
 * keeps none), so no app design exists.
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
