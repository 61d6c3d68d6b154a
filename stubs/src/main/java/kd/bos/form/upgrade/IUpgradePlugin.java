/*
 * Stand-in for the host's upgrade plugin: hooks that run before and after an upgrade SQL script.
 */
package kd.bos.form.upgrade;

import kd.bos.service.upgrade.UpgradeResult;

public interface IUpgradePlugin {
  String getClassQualifiedName();

  UpgradeResult beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName);

  UpgradeResult afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName);
}
