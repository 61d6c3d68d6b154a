/*
 * A MetadataProcessor whose per-app upgrade step does nothing.
 */
package kd.bos.service.upgrade.process;

import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployAppInfo;

public class UpgradeMetadataProcessor extends MetadataProcessor {
	public UpgradeMetadataProcessor(UpgradeContext context) {
		super(context);
	}

	/**
	 * Performs no work for any DeployAppInfo.
	 */
	@Override
	protected void processUpgrade(DeployAppInfo appInfo) {
	}
}
