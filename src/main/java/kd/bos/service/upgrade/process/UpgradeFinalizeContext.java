/*
 * Groups the upgrade context with the dym and app rebuild records and the language resource caches
 * for the finalize steps. It is a plain mutable holder with no defaults, so each getter returns
 * null until its setter has been called.
 */
package kd.bos.service.upgrade.process;

import java.util.List;

import kd.bos.metadata.upgrade.cache.LangResourceCache;
import kd.bos.metadata.upgrade.cache.PreUpgradeRebuildAppRecord;
import kd.bos.metadata.upgrade.cache.PreUpgradeRebuildDymRecord;
import kd.bos.service.upgrade.core.UpgradeContext;

public class UpgradeFinalizeContext {
    /**
     * UpgradeFinalizeCacheClean reads the task id, version and result from this, so it must be set
     * before that cleaner runs.
     */
    private UpgradeContext upgradeContext;
    private List<PreUpgradeRebuildDymRecord> rebuildDymRecords;
    private List<PreUpgradeRebuildAppRecord> rebuildAppRecords;
    private List<LangResourceCache> langResourceCacheList;

    public UpgradeContext getUpgradeContext() {
        return upgradeContext;
    }

    public void setUpgradeContext(UpgradeContext upgradeContext) {
        this.upgradeContext = upgradeContext;
    }

    public List<PreUpgradeRebuildDymRecord> getRebuildDymRecords() {
        return rebuildDymRecords;
    }

    public void setRebuildDymRecords(List<PreUpgradeRebuildDymRecord> rebuildDymRecords) {
        this.rebuildDymRecords = rebuildDymRecords;
    }

    public List<PreUpgradeRebuildAppRecord> getRebuildAppRecords() {
        return rebuildAppRecords;
    }

    public void setRebuildAppRecords(List<PreUpgradeRebuildAppRecord> rebuildAppRecords) {
        this.rebuildAppRecords = rebuildAppRecords;
    }

    public List<LangResourceCache> getLangResourceCacheList() {
        return langResourceCacheList;
    }

    public void setLangResourceCacheList(List<LangResourceCache> langResourceCacheList) {
        this.langResourceCacheList = langResourceCacheList;
    }
}
