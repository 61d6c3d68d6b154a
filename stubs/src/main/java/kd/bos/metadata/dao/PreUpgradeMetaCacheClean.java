/*
 * Stand-in for the host's cleaner of the metadata caches of the forms and apps a pre-upgrade
 * rebuilt. The stand-in caches no metadata: cleaning notes what it was asked to clean in its log.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.upgrade.cache.PreUpgradeRebuildAppRecord;
import kd.bos.metadata.upgrade.cache.PreUpgradeRebuildDymRecord;

public class PreUpgradeMetaCacheClean {
  private final StringBuilder builder = new StringBuilder();
  private List<PreUpgradeRebuildDymRecord> dymRecords = new ArrayList<>();
  private List<PreUpgradeRebuildAppRecord> appRecords = new ArrayList<>();

  public void setPrepDymRecordList(List<PreUpgradeRebuildDymRecord> records) {
    this.dymRecords = records;
  }

  public void setPrepAppRecordList(List<PreUpgradeRebuildAppRecord> records) {
    this.appRecords = records;
  }

  public void cleanCache() {
    builder.append("clean cache of ").append(dymRecords.size()).append(" forms and ").append(appRecords.size()).append(" apps");
  }

  protected StringBuilder getBuilder() {
    return builder;
  }
}
