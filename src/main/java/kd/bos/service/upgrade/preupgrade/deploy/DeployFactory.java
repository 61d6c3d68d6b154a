/*
 * Picks the deploy strategy for a file, either from its upgrade phase and file name suffix or from
 * a prepared file type. A null return means the caller has nothing to deploy for that file. Files
 * owned by a registered deploy service are skipped during pre-upgrade and handled by
 * DeployCommonStrategy during upgrade.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import kd.bos.metadata.upgrade.predata.PrepFileType;
import kd.bos.service.DeployServiceFactory;
import kd.bos.service.upgrade.core.UpgradePhase;

/**
 * 部署工厂类
 * 
 *
 */
public class DeployFactory {

	public static IDeployStrategy<?> createDeploy(String fileName, UpgradePhase upgradePhase) {
		IDeployStrategy<?> deploy = null;
		// Any phase other than PRE_UPGRADE or UPGRADE falls through and returns null.
		if (upgradePhase == UpgradePhase.PRE_UPGRADE) {
			deploy = handlePreUpgrade(fileName);
		} else if (upgradePhase == UpgradePhase.UPGRADE) {
			deploy = handleUpgrade(fileName);
		}

		return deploy;
	}

	private static IDeployStrategy<?> handlePreUpgrade(String fileName) {
		if (DeployServiceFactory.isExistService(fileName)) {
			// 统一处理
			return null;
		}
		// Suffixes are tested in this order and the first match wins; an unlisted suffix, e.g.
		// "order.dym", falls through to DeployMetaStrategy.
		if (fileName.endsWith(".card")) {
			return new DeployCardStrategy();
		} else if (fileName.endsWith(".ks") || fileName.endsWith(".ts")) {
			return new DeployScriptStrategy();
		} else if (fileName.endsWith(".sch")) {
			return new DeploySchemaStrategy();
		} else if (fileName.endsWith(".schdata")) {
			return new DeployNewSchemaStrategy();
		} else if (fileName.endsWith(".prt") || fileName.endsWith(".prtx")) {
			return new DeployPrintStrategy();
		} else if (fileName.endsWith(".cld") || fileName.endsWith(".cldx")) {
			return new DeployCloudStrategy();
		} else if (fileName.endsWith(".app") || fileName.endsWith(".appx")) {
			return new DeployAppStrategy();
		}else if(fileName.endsWith(".dynplug") || fileName.endsWith(".dynplugx") 
				|| fileName.endsWith(".dynplugbind") || fileName.endsWith(".dynplugbindx")) {
			// 动态插件文件在预升级阶段不部署
			return null;
		}else if(fileName.endsWith(".kpdm")) {
			// .kpdm文件不需要进行部署处理
			return null;
		} else {
			return new DeployMetaStrategy();
		}
	}

	private static IDeployStrategy<?> handleUpgrade(String fileName) {
		if (DeployServiceFactory.isExistService(fileName)) {
			return new DeployCommonStrategy();
		}
		// Only schedule data, print and dynamic plugin files are deployed in this phase, so
		// "order.dym" returns null here.
		if (fileName.endsWith(".schdata")) {
			return new DeployNewSchemaStrategy();
		} else if (fileName.endsWith(".prt") || fileName.endsWith(".prtx")) {
			return new DeployPrintStrategy();
		}else if(fileName.endsWith(".dynplug") || fileName.endsWith(".dynplugx") 
				|| fileName.endsWith(".dynplugbind") || fileName.endsWith(".dynplugbindx")) {
			// 部署动态元数据
			return new DeployDynStrategy();
		} else {
			return null;
		}

	}

	public static IDeployStrategy<?> createDeploy(PrepFileType prepFileType) {
		AbstractMetaDeployStrategy<?> deploy = null;
		// DYN maps to the dynamic strategy, KSC, PERM and KSIN map to the service-based strategy,
		// and every other type maps to null.
		switch (prepFileType) {
		case DYN:
			deploy = new DeployDynStrategy();
			break;
		case KSC:
		case PERM:
		case KSIN:
			deploy = new DeployCommonStrategy();
			break;
		default:
			break;
		}
		return deploy;
	}
}
