/*
 * Holds the arguments of a pre-deployment extension call: a cancel flag with its message, the
 * metadata about to be deployed, and the upgrade strategy. It only stores values. A plugin may set
 * the flag, the message or replacement metadata, and whoever created the object reads them back
 * afterwards.
 */
package kd.bos.service.upgrade.deploy.extplugin;

import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.upgrade.UpgradeStrategy;

/**
 * 部署前事前参数
 *
 */
public class DeployBeforeArgs {
	/**
	 * 是否终止部署，默认为否
	 */
	private boolean cancel = false;
	/**
	 * 终止原因，要求用户自定的返回信息内容
	 */
	private String message;
	/**
	 * 要部署的元数据信息，可修改元数据
	 */
	private DeployMetadata deployMetadata;
	/**
	 * 部署策略
	 */
	private UpgradeStrategy upgradeStrategy;
	
	/**
	 * 空构造器
	 */
	public DeployBeforeArgs() {
		
	}
	
	/**
	 * Leaves upgradeStrategy null and cancel false, so the strategy must be set separately if a
	 * reader needs it.
	 */
	public DeployBeforeArgs(DeployMetadata deployMetadata) {
		this.deployMetadata = deployMetadata;
	}
	
	public boolean isCancel() {
		return cancel;
	}
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public DeployMetadata getDeployMetadata() {
		return deployMetadata;
	}
	public void setDeployMetadata(DeployMetadata deployMetadata) {
		this.deployMetadata = deployMetadata;
	}
	public UpgradeStrategy getUpgradeStrategy() {
		return upgradeStrategy;
	}
	public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
		this.upgradeStrategy = upgradeStrategy;
	}

	
}
