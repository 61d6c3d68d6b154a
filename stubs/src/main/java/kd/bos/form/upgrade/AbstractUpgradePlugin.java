/*
 * Stand-in for the host's base of upgrade plugins: its class name and the upgrade strategy it runs
 * under; the hooks succeed and do nothing unless a plugin overrides them.
 */
package kd.bos.form.upgrade;

import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.service.upgrade.UpgradeResult;

public abstract class AbstractUpgradePlugin implements IUpgradePlugin {
  private String classQualifiedName;
  private UpgradeStrategy strategy;

  @Override
  public String getClassQualifiedName() {
    return classQualifiedName;
  }

  public void setClassQualifiedName(String classQualifiedName) {
    this.classQualifiedName = classQualifiedName;
  }

  public UpgradeStrategy getStrategy() {
    return strategy;
  }

  public void setStrategy(UpgradeStrategy strategy) {
    this.strategy = strategy;
  }

  @Override
  public UpgradeResult beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
    return new UpgradeResult();
  }

  @Override
  public UpgradeResult afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
    return new UpgradeResult();
  }
}
