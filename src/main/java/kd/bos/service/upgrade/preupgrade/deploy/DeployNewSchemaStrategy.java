/*
 * Hands schedule plan XML to IScheduleDeployService in upgrade mode, passing the app name as the
 * path, the file name and the upgrade strategy. The service's result map is returned unchanged.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.ServiceFactory;

/**
 * 部署调度计划数据
 * 
 *
 */
public class DeployNewSchemaStrategy extends AbstractMetaDeployStrategy <Map<String, Object>> {

	@Override
	public Map<String, Object> deploy(String content) {
		IScheduleDeployService service = (IScheduleDeployService) ServiceFactory.getService("IScheduleDeployService");
		Map<String, Object> params = new HashMap<>(4);
		// appInfo must be set before deploy.
		params.put("path", this.appInfo.getName());
		params.put("filename", this.getFileName());
		params.put("deployMode", "upgrade");
		params.put("strategy", this.getUpgradeStrategy());
		return service.deployXml(params, content);
	}

}
