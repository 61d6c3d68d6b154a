/*
 * Runs one build task group as a pool task. call() binds the captured request context to the
 * worker thread. It packs the group's metadata ids, its task, dispatch and version values, its app
 * group, the upgrade type and, for a pre-upgrade strategy, its upgrade id into one parameter map, then
 * invokes rebuildForms on the remote metadata service. The returned map is handed back unchanged
 * after logging the elapsed time and adding this group's share to the shared DeployState progress.
 * Any failure is logged and rethrown as a KDException.
 */
package kd.bos.service.upgrade.after;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 单元运行的线程，执行重构动作
 *
 */
class FormMetaBuilder implements Callable<Map<String, Object>> {
	private BuildTaskGroup taskGroup;
	private DeployState deployState;
	private BigDecimal factor;
	private UpgradeStrategy upgradeStrategy;
	private RequestContext requestContext;
	public FormMetaBuilder(BuildTaskGroup taskGroup, DeployState deployState, BigDecimal factor,
						   RequestContext rc, UpgradeStrategy upgradeStrategy) {
		this.requestContext = rc;
		this.taskGroup = taskGroup;
		this.deployState = deployState;
		this.factor = factor;
		this.upgradeStrategy = upgradeStrategy;
		// Runs on the thread that constructs the builder, not on the pool thread that later
		// executes call().
		DB.__setIgnoreCheckThreadGetMaxConnectionCount(true);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> call() throws Exception{
		// call() runs on a pool thread, so the context captured by the dispatcher must be bound
		// here before the remote call and the logging read it.
		RequestContext.copyAndSet(requestContext);
		try {
			// A null group or a null metadata list skips the remote call and adds no progress,
			// returning an empty map.
			if (taskGroup != null && taskGroup.getMetas() != null) {
				long start = System.currentTimeMillis();
				Map<String, Object> param = new HashMap<>(16);
				List<String> ids = new ArrayList<>(10);
				taskGroup.getMetas().forEach(meta -> ids.add(meta.getId()));
				param.put("ids", ids);
				param.put("taskId", taskGroup.getTaskId());
				param.put("dispatchTaskId", taskGroup.getDispatchTaskId());
				param.put("ver", taskGroup.getVer());
				param.put("appGroup", taskGroup.getAppGroup());
				if (upgradeStrategy != null && upgradeStrategy.getUpgradeType() != null) {
					param.put("upgrateType", upgradeStrategy.getUpgradeType().name());
				}
				if (upgradeStrategy instanceof PreUpgradeStrategy) {
					param.put("upgradeId", ((PreUpgradeStrategy) upgradeStrategy).getUpgradeId());
				}
				DeployLog.info(taskGroup.getTaskId(), taskGroup.getVer(), DeployCategory.Dym,
						String.format(ResManager.loadKDString("正在执行微服务分发，当前dispatch task id：%s", "RebuildService_1", "bos-mservice-form", new Object[0]),
						taskGroup.getDispatchTaskId()));
				Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(
						RebuildService.SERVICE_NODE,
						RebuildService.METADATA_SERVICE, "rebuildForms", new Object[] {
						param
				});
				DeployLog.info(taskGroup.getTaskId(), taskGroup.getVer(), DeployCategory.Dym,
						String.format(ResManager.loadKDString("当前微服务执行完成，当前dispatch task id：%1$s，耗时：%2$s",
								"RebuildService_2", "bos-mservice-form", new Object[0]),
						taskGroup.getDispatchTaskId(), System.currentTimeMillis() - start));
				// Each finished group adds factor divided by SERVICE_MAXNODES, kept to 10 decimal
				// places; e.g. with 4 nodes and factor 20, progress grows by 0.25 × 20 = 5.
				BigDecimal progress = new BigDecimal(1).divide(new BigDecimal(DePaUtil.SERVICE_MAXNODES),
						10, RoundingMode.HALF_EVEN).multiply(factor);
				deployState.addProgress(progress);
				return result;
			} else {
				return new HashMap<>(0);
			}
		} catch (Exception e) {
			long taskId = taskGroup == null ? 0 : taskGroup.getTaskId();
			String ver = taskGroup == null ? "" : taskGroup.getVer();
			long dispatchTaskId = taskGroup == null ? 0 : taskGroup.getDispatchTaskId();
			DeployLog.error(taskId, ver, DeployCategory.Dym,
					String.format(ResManager.loadKDString("当前微服务分发执行失败，dispatch task id：%1$s, error msg:%2$s",
							"RebuildService_3", "bos-mservice-form", new Object[0]), dispatchTaskId, DePaUtil.getErrorMsg(e)), e);
			// The original message becomes the message of the BOS_META error code; the dispatcher
			// sees this exception wrapped when it reads the Future.
			ErrorCode ec = new ErrorCode("BOS_META", e.getMessage());
			throw new KDException(e, ec, new Object[0]);
		}
	}
}
