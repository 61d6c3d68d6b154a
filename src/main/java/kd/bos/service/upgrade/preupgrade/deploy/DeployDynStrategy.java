/*
 * Deploys dynamic plugin or plugin binding metadata through the inherited deployMetadata, then
 * clears the plugin cache for the deployed design ids and logs the progress text built along the
 * way. It bypasses the parent's version check and before-deploy plugins, and always returns null.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta;

/**
 * 部署动态元数据
 * 
 *
 */
public class DeployDynStrategy extends DeployMetaStrategy {
	private static final Log log = LogFactory.getLog(DeployDynStrategy.class);
	private static final String BOS_METADATA = "bos-metadata";

	@Override
	public String deploy(String content) {
		StringBuilder stringBuilder = new StringBuilder();
		DeployMetadata deployNew = (DeployMetadata) getSerializer().deserializeFromString(content, null);
		if (deployNew != null) {
			stringBuilder.append(
					ResManager.loadKDString("部署前...", "MetaDeploy_0", BOS_METADATA));
			deployMetadata(deployNew);
			stringBuilder.append(
					ResManager.loadKDString("部署后...", "MetaDeploy_1", BOS_METADATA));
			try {
				List<AbstractDesignMeta> designDatas = deployNew.getDesignMetas();
				if (designDatas != null) {
					List<Object> dynPluginIds = new ArrayList<>(10);
					// Each design id must parse as a long. A non-numeric id throws, is caught and
					// logged below, and leaves the cache uncleared even though the deploy has
					// already finished.
					for (AbstractDesignMeta dmeta : designDatas) {
						// 升级情况下清除缓存
						dynPluginIds.add(Long.parseLong(dmeta.getId()));
					}
					stringBuilder.append(
							ResManager.loadKDString("清除缓存前...", "MetaDeploy_2", BOS_METADATA));
					if (dynPluginIds.size() > 0) {
						// Only names ending in .dynplug(x) or .dynplugbind(x) clear a cache; for
						// any other name the ids are collected but nothing is cleared.
						if (fileName.endsWith(".dynplug") || fileName.endsWith(".dynplugx")) {
							DynamicPluginDesignMeta.clearCacheByIds(dynPluginIds);
						} else if (fileName.endsWith(".dynplugbind") || fileName.endsWith(".dynplugbindx")) {
							DynamicPluginBindDesignMeta.clearCacheByBindIds(dynPluginIds);
						}

						// Only the count and the first id are logged, e.g. ids 101, 102 and 103
						// log count 3 and id 101.
						stringBuilder.append(String.format(
								ResManager.loadKDString("清除缓存后....数量为：%1$s,id为：%2$s", "MetaDeploy_3",
										BOS_METADATA),
								dynPluginIds.size(), dynPluginIds.get(0)));
					}
				}
			} catch (Exception e) {
				log.error("部署动态插件元数据清除缓存数据失败：", e);
			}
		}
		log.info("部署动态插件元数据:{}", stringBuilder.toString());
		return null;
	}

}
