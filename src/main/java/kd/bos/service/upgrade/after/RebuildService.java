/*
 * Fans a list of build task groups out to a shared fixed-size pool, one FormMetaBuilder per group.
 * All builders share the caller's request context, DeployState, progress factor and upgrade
 * strategy. After every builder finishes, the per-group result maps are merged into one map with
 * the same keys: the success and failed lists are concatenated, and count and the two cost totals
 * are summed.
 */
package kd.bos.service.upgrade.after;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.threads.ThreadPools;

/**
 *  重建动态表单类服务
 *
 */
class RebuildService {

	/**
	 * Node and service name that FormMetaBuilder passes to DispatchServiceHelper for the
	 * rebuildForms call.
	 */
	protected static String SERVICE_NODE = "bos";
	protected static String METADATA_SERVICE = "MetadataService";

	/**
	 * 分发任务的线程池
	 */
	private static ExecutorService es = ThreadPools.newExecutorService("RebuildServiceDispatch-Thread",
			DePaUtil.SERVICE_MAXNODES);

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	/**
	 * 分发
	 * @param taskGroupList
	 */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> dispatch(List<BuildTaskGroup> taskGroupList, DeployState deployState,
			BigDecimal factor, UpgradeStrategy upgradeStrategy) {
		// A null list returns an empty map, without the success and failed keys that a normal run
		// always sets; an empty list gives empty lists and a count of 0.
		if (taskGroupList == null) {
			return new HashMap<>(0);
		}

		List<FormMetaBuilder> formMetaBuilders = new ArrayList<>(taskGroupList.size());
		for (BuildTaskGroup taskGroup : taskGroupList) {
			formMetaBuilders.add(new FormMetaBuilder(taskGroup, deployState, factor, RequestContext.get(), upgradeStrategy));
		}
		Map<String, Object> metaResult = new HashMap<>(16);

		List<BuildResult> successResult =
				Collections.synchronizedList(new ArrayList<>());
		List<BuildResult> failedResult =
				Collections.synchronizedList(new ArrayList<>());
		AtomicInteger count = new AtomicInteger();
		AtomicLong getCost = new AtomicLong();
		AtomicLong rebuildCost = new AtomicLong();
		try {
			List<Future<Map<String, Object>>> results = new ArrayList<>(formMetaBuilders.size());
			// invokeAll returns only after every builder has completed or failed, so each later
			// get returns at once with its map or its exception.
			results.addAll(es.invokeAll(formMetaBuilders));
			long buildTimeOut = DePaUtil.getBuildTimeOut();
			results.forEach(result -> {
				try {
					Map<String, Object> brs = result.get(buildTimeOut, TimeUnit.MINUTES);
					if (brs != null) {
						// The casts expect lists of BuildResult, an Integer count and Long costs;
						// e.g. two groups reporting count 3 and 5 give a merged count of 8.
						if (brs.get("success") != null) {
							successResult.addAll((List<BuildResult>) brs.get("success"));
						}
						if (brs.get("failed") != null) {
							failedResult.addAll((List<BuildResult>) brs.get("failed"));
						}
						if (brs.get("count") != null) {
							count.addAndGet((Integer) brs.get("count"));
						}
						if (brs.get("getCost") != null) {
							getCost.addAndGet((Long) brs.get("getCost"));
						}
						if (brs.get("rebuildCost") != null) {
							rebuildCost.addAndGet((Long) brs.get("rebuildCost"));
						}
					}
				} catch (Exception e1) {
					// A group whose get throws is recorded as one failed BuildResult holding the
					// error text, so the other groups' results are still merged.
					BuildResult rErr = new BuildResult();
					rErr.setSuccess(false);
					rErr.setMessage(
							String.format(ResManager.loadKDString("重建服务分发异常，stack:%s", "RebuildService_0",
									BOS_MSERVICE_FORM, new Object[0]),
							DePaUtil.getErrorMsg(e1)));
					failedResult.add(rErr);
				}
			});
		} catch (Exception e) {
			// Reached only when invokeAll itself fails, e.g. when interrupted; no partial result
			// is returned then.
			throw new KDException(new ErrorCode("bos_error", ""), "RebuildService dispatch error", e);
		}
		metaResult.put("success", successResult);
		metaResult.put("failed", failedResult);
		metaResult.put("count", count.intValue());
		metaResult.put("getCost", getCost.longValue());
		metaResult.put("rebuildCost", rebuildCost.longValue());
		return metaResult;
	}
}
