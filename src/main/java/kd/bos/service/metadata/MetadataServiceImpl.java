/*
 * The metadata service of this module, by the name MetadataService: it rebuilds runtime metadata
 * from the design metadata for the app group and upgrade strategy it is set to. rebuildForms is
 * the worker side of the after-deploy rebuild, called by name with one task group; the other
 * rebuilds answer with the ids or numbers rebuilt under "success" and one message per failure
 * under "failed", and rebuildRunTimeMetas keys that answer by app.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeType;
import kd.bos.service.upgrade.after.DeployPackageMeta;

public class MetadataServiceImpl {
	private String appGroup;
	private UpgradeStrategy upgradeStrategy = new StandUpgradeStrategy();

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
		this.upgradeStrategy = upgradeStrategy;
	}

	/** Rebuilds the forms of one task group under the strategy that the dispatcher names (upgrateType, upgradeId). */
	public Map<String, Object> rebuildForms(Map<String, Object> param) {
		UpgradeStrategy strategy = UpgradeType.PRE_UPGRADE.name().equals(param.get("upgrateType")) && param.get("upgradeId") != null
				? new PreUpgradeStrategy(((Number) param.get("upgradeId")).longValue()) : new StandUpgradeStrategy();
		return new DeployPackageMeta(strategy).batchRebuildForm(param);
	}

	public Map<String, Object> rebuildRunTimeFormMetas(List<String> formIds) {
		MetaRebuilder rebuilder = new MetaRebuilder(appGroup, upgradeStrategy);
		return rebuild(formIds, rebuilder::rebuildRuntimeMetaById);
	}

	public Map<String, Object> rebuildRunTimeAppMetas(Set<String> appIds) {
		MetaRebuilder rebuilder = new MetaRebuilder(appGroup, upgradeStrategy);
		return rebuild(appIds, rebuilder::rebuildRuntimeAppMetaById);
	}

	public Map<String, Object> rebuildRunTimeMetas(String appNumber, Set<String> appMetaIds, List<String> formIds) {
		Map<String, Object> appResult = rebuildRunTimeFormMetas(formIds);
		Map<String, Object> apps = rebuildRunTimeAppMetas(appMetaIds);
		((List<String>) appResult.get("success")).addAll((List<String>) apps.get("success"));
		((List<String>) appResult.get("failed")).addAll((List<String>) apps.get("failed"));
		Map<String, Object> result = new HashMap<>(1);
		result.put(appNumber, appResult);
		return result;
	}

	/** The flag is passed by the pre-upgrade pipeline; the rebuild is the same either way. */
	public Map<String, Object> rebuildRunTimeMetas(String appNumber, Set<String> appMetaIds, List<String> formIds, boolean flag) {
		return rebuildRunTimeMetas(appNumber, appMetaIds, formIds);
	}

	/** Rebuilds the balance models of the given apps. */
	public Map<String, Object> rebuildBalanceModelMeta(List<String> appIds) {
		MetaRebuilder rebuilder = new MetaRebuilder(appGroup, upgradeStrategy);
		List<String> ids = new ArrayList<>();
		for (BuildFormDesignMeta meta : rebuilder.getAllRebuildFormDesignMeta()) {
			if ("BalanceModel".equals(meta.getModelType()) && appIds.contains(meta.getBizAppId())) {
				ids.add(meta.getId());
			}
		}
		return rebuild(ids, rebuilder::rebuildRuntimeMetaById);
	}

	private static Map<String, Object> rebuild(Collection<String> ids, Consumer<String> rebuild) {
		List<String> success = new ArrayList<>();
		List<String> failed = new ArrayList<>();
		for (String id : ids) {
			try {
				rebuild.accept(id);
				success.add(id);
			} catch (RuntimeException e) {
				failed.add(id + ": " + e.getMessage());
			}
		}
		Map<String, Object> result = new HashMap<>(2);
		result.put("success", success);
		result.put("failed", failed);
		return result;
	}
}
