/*
 * Deploys one metadata file through the deploy service registered for its file name. It sends the
 * bytes stored by setContentByte rather than the content string, so callers must set the bytes
 * before deploy; the content argument is never read. A failed result becomes a deploy log entry
 * and marks the app as failed.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.upgrade.GrayUpgradeStrategy;
import kd.bos.service.DeployServiceFactory;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;

/**
 * 一般的元数据无需单独处理，直接交给服务就可以
 *
 */
public class DeployCommonStrategy extends AbstractMetaDeployStrategy<MetadataDeployResult> {

	private static final String ERROR = "error";

	private byte[] contentByte;

	public byte[] getContentByte() {
		return contentByte;
	}

	public void setContentByte(byte[] contentByte) {
		this.contentByte = contentByte;
	}

	@Override
	public MetadataDeployResult deploy(String content) {
		// When no service is registered the method returns null, so callers must treat null as
		// meaning that nothing was deployed.
		IMetadataDeployService metadataDeployService = DeployServiceFactory.getService(this.fileName);
		if (metadataDeployService == null) {
			return null;
		}
		MetadataDeployFile deployFile = new MetadataDeployFile();

		deployFile.setContentBytes(this.contentByte);
		deployFile.setFileName(this.fileName);

		// Only gray upgrades carry an app group; under any other strategy the file's app group is
		// left unset.
		if (this.upgradeStrategy instanceof GrayUpgradeStrategy) {
			GrayUpgradeStrategy strategy = (GrayUpgradeStrategy) this.upgradeStrategy;
			deployFile.setAppGroup(strategy.getAppGroup());
		}

		List<MetadataDeployFile> deployFileList = new ArrayList<>(1);
		deployFileList.add(deployFile);
		MetadataDeployResult metaDeployResult = metadataDeployService.deploy(deployFileList);

		if (metaDeployResult != null && !metaDeployResult.isSuccess()) {
			String comDeployMsg = String.format(
					ResManager.loadKDString("文件:%1$s部署失败，原因：%2$s, 日志：%3$s", "DeployDataModel_22",
							"bos-mservice-form"), fileName, metaDeployResult.getErrorInfo(),
					metaDeployResult.getLog());
			DeployLog.error(appInfo.getPkgId(), appInfo.getVer(), DeployCategory.Dym, comDeployMsg,
					new KDException(BosErrorCode.bOS, comDeployMsg));
			// Both the deploy info and the app are marked failed even when the error level does
			// not stop the deploy.
			appInfo.getDeployInfo().setResult('0');
			appInfo.setResult(0);
			// 如果是出现错误的信息代码，那么抛出异常，终止部署，如果是提示性的，那么不终止部署
			if (ERROR.equals(metaDeployResult.getEl())) {
				throw new KDException(BosErrorCode.bOS, comDeployMsg);
			}
		}
		// A failed result whose level is not "error" is returned to the caller instead of being
		// thrown.
		return metaDeployResult;
	}

}
