/*
 * The standard plugin of the extension point: it accepts every metadata file as it is, so only
 * extension plugins cancel a deploy.
 */
package kd.bos.service.upgrade.deploy.extplugin;

public class DefDeployMetaSubPlugin implements IDeployMetaSubPlugin {
	@Override
	public void beforeDeploy(DeployBeforeArgs args) {
	}
}
