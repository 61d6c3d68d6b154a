/*
 * Extension point called before a metadata file is deployed: a plugin may cancel the deploy of
 * that file or leave a message on the arguments.
 */
package kd.bos.service.upgrade.deploy.extplugin;

public interface IDeployMetaSubPlugin {
	void beforeDeploy(DeployBeforeArgs args);
}
