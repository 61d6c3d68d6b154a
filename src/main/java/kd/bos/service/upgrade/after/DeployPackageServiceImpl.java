/*
 * Runs the two phases of a package deployment and records each outcome. deployPackageBefore runs
 * upgrade scripts and creates the deployment-info and gray metadata tables. deployPackageAfter
 * calls rebuildAllDiffVer, which clears caches, rebuilds metadata and then applications through
 * helper objects that share one DeployState, and merges their success, failed and count results.
 * After the rebuild it saves a deployment record, refreshes the schedule wheel and reloads the
 * app-to-cluster mapping. Any exception is saved as a record with status 0 rather than thrown, and
 * optional cost statistics are logged to the Dym category.
 */
package kd.bos.service.upgrade.after;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.instance.Cluster;
import kd.bos.instance.Instance;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.gray.GrayMetaTableCreator;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.botp.BOTPServiceFactory;
import kd.bos.service.botp.metadata.IBOTPMetadataReaderProxy;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.service.upgrade.entity.UpGradeScript;

public class DeployPackageServiceImpl {

	/**
	 * Keys of the result maps returned by the metadata and application rebuild helpers and by
	 * rebuildAllDiffVer; the same keys are used both to read and to write these maps.
	 */
	private static final String FAILED = "failed";

	private static final String SUCCESS = "success";

	private static final String COUNT = "count";

	private static final String STATUS = "status";

	/**
	 * 为false时将重建结果输出到Dym日志
	 */
	private static boolean isSplit = Boolean.parseBoolean(System.getProperty("deploy.after.rebuild.split", "true"));

	/**
	 * Handed to each rebuild helper and checked in rebuildAllDiffVer; a PreUpgradeStrategy
	 * instance makes the metadata and BOTP cache clearing be skipped.
	 */
	private UpgradeStrategy upgradeStrategy;

	/**
	 * With no argument the standard strategy is used, so cache clearing runs during rebuilds.
	 */
	public DeployPackageServiceImpl() {
		this.upgradeStrategy = new StandUpgradeStrategy();
	}

	/**
	 * The strategy may be null; the rebuild methods then leave the helpers' own strategy
	 * untouched.
	 */
	public DeployPackageServiceImpl(UpgradeStrategy upgradeStrategy) {
		this.upgradeStrategy = upgradeStrategy;
	}

	/**
	 * 重建所有应用
	 */
	protected Map<String, Object> rebuildAllAppMeta(DeployPackageParam dpParam, String buildAppGroup,
			DeployState deployState) {
		DeployPackageApp deployPackageApp = new DeployPackageApp();
		// The helper gets the strategy only when one is set, so a null field never overwrites the
		// helper's setting.
		if (this.upgradeStrategy != null) {
			deployPackageApp.setUpgradeStrategy(this.upgradeStrategy);
		}
		// The returned map is expected to carry BuildResult lists under the success and failed
		// keys, which rebuildAllDiffVer casts and adds without a null check.
		return deployPackageApp.rebuildAllAppMeta(dpParam, buildAppGroup, deployState, RebuildType.Deploy);
	}

	/**
	 * 重建所有元数据
	 */
	protected Map<String, Object> rebuildAllMeta(DeployPackageParam dpParam, String buildAppGroup,
			DeployState deployState) {
		DeployPackageMeta deployPackageMeta = new DeployPackageMeta();
		if (this.upgradeStrategy != null) {
			deployPackageMeta.setUpgradeStrategy(this.upgradeStrategy);
		}
		//差异重刷
		dpParam.setDiffVer(true);
		//重刷类型为部署
        dpParam.setRebuildType(RebuildType.Deploy);
		// These setters change the caller's parameter object, so after this call dpParam carries
		// diff-version mode, the Deploy rebuild type and the resolved app group.
		dpParam.setAppGroup(buildAppGroup);
		return deployPackageMeta.rebuildAllMeta(dpParam, deployState);
	}

	/**
	 * 执行升级脚本，并且生成元数据表
	 * 
	 * @param dpParam 部署包参数
	 */
	public void deployPackageBefore(DeployPackageParam dpParam) {
		// Every exception in this phase is caught and saved as a failed deployment record, so
		// callers never see an exception from here.
		try {
			//记录开始时间
			long start = System.currentTimeMillis();
			DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
					"deployPackageBefore begin exec");

			// 执行升级脚本
			UpGradeScript.executeScript();

			// 1、生成部署信息表
			if (DeployPackageInfo.checkCreateTable()) {
				// The log line is written only when checkCreateTable returns true.
				DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
						"deploy package table create success.");
			}
			// 2、创建元数据灰度表
			if (StringUtils.isNotBlank(dpParam.getAppGroup())) {
				// The gray metadata table is created only when the parameter names an app group; a
				// blank group skips this step.
				GrayMetaTableCreator creator = new GrayMetaTableCreator(dpParam.getAppGroup());
				creator.createTable();
			}
			// 3、创建全量应用元数据灰度表
			if (dpParam.isAllAppGray()) {
				// This step depends only on the all-app-gray flag and passes the same app group as
				// the step above.
				GrayMetaTableCreator creator = new GrayMetaTableCreator(dpParam.getAppGroup());
				creator.initAllAppGrayMeta();
			}
			// 4、生成部署结果记录
			DeployPackageInfo dpInfo = new DeployPackageInfo(dpParam.getTaskId(), dpParam.getPkName(),
					dpParam.getType(), dpParam.getVer(), 1);
			dpInfo.setIsv(dpParam.getIsv());
			dpInfo.setContent(ResManager.loadKDString("deployPackageBefore 执行成功",
					"DeployPackageServiceImpl_0", "bos-mservice-form"));
			// Status 1 marks a successful record; saveErrorDeployPackage writes status 0 for the
			// failure case.
			DeployPackageInfo.saveDeployInfo(dpInfo, dpInfo.getClass());

			//记录结束时间
			long end = System.currentTimeMillis();
			DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
					String.format(ResManager.loadKDString("deployPackageBefore end exec 执行耗时：%s",
							"DeployPackageServiceImpl_15", "bos-mservice-form"), (end - start)));
		} catch (Exception e) {
			String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
			saveErrorDeployPackage(dpParam, null, stackMsg);
			DeployLog.error(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package, stackMsg, e);
		}
	}

	/**
	 * 部署后重建元数据及应用，并刷新调度及应用集群映射
	 * 
	 * @param dpParam 部署包参数
	 */
	public void deployPackageAfter(DeployPackageParam dpParam) {
		// The whole phase sits in one try block, so a failure at any step after the rebuild also
		// ends in a status-0 record.
		try {
			// 1、初始化升级任务状态信息
			DeployState deployState = new DeployState(dpParam.getTaskId());
			// 记录当前执行实例id
			String instanceId = Instance.getInstanceId();
			// The instance id is kept on the deploy state so the progress of this task can be tied
			// to the node running it.
			deployState.setDeployInstanceId(instanceId);
			DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
					String.format("deployPackageAfter in instance: %s begin exec", instanceId));
			// 2、记录开始时间
			long start = System.currentTimeMillis();

			// 3、重建元数据及应用
			// The rebuild result is always serialised into the saved record's content; it also
			// goes to the Dym log only when isSplit is false.
			Map<String, Object> rebuildResult = rebuildAllDiffVer(dpParam, deployState);
			String rebuildMsg = JSON.toJSONString(rebuildResult, true);
			if (!isSplit) {
				DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, rebuildMsg);
			}

			// 4、生成部署结果记录
			DeployPackageInfo dpInfo = new DeployPackageInfo(dpParam.getTaskId(), dpParam.getPkName(),
					dpParam.getType(), dpParam.getVer(), 1);
			dpInfo.setIsv(dpParam.getIsv());
			dpInfo.setContent(String.format(ResManager.loadKDString("deployPackageAfter 执行成功!元数据重建结果为：%s",
					"DeployPackageServiceImpl_16", "bos-mservice-form"), rebuildMsg));
			long saveStart = System.currentTimeMillis();
			// saveStart and saveEnd bracket only the database save, and scheduleEnd minus saveEnd
			// measures the schedule refresh for the final timing log.
			DeployPackageInfo.saveDeployInfo(dpInfo, dpInfo.getClass());

			long saveEnd = System.currentTimeMillis();

			// 5、schedule刷新
			DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
					"deployPackageAfter schedule service start。");
			// A failed schedule refresh is only logged as a warning, so the success record already
			// saved stands and the cluster mapping is still reloaded.
			try {
				ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
				scheduleManager.refreshScheduleWheel();
			} catch (Exception e) {
				String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
				DeployLog.warn(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
						String.format("deployPackageAfter schedule service execute error,err:%s", stackMsg));
			}

			long scheduleEnd = System.currentTimeMillis();
			DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
					String.format("deployPackageAfter schedule service end。 cost:%s", (scheduleEnd - saveEnd)));

			// The mapping is reloaded after the rebuild and the save so that it reflects the
			// rebuilt applications.
			reloadClusterAppMapping();
			// 6、记录结束时间
			long end = System.currentTimeMillis();
			DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
					String.format(ResManager.loadKDString("deployPackageAfter exec 执行耗时：%1$s，save：%2$s ,schedule:%3$s",
							"DeployPackageServiceImpl_22", "bos-mservice-form"), (end - start),
							(saveEnd - saveStart), (scheduleEnd - saveEnd)));
		} catch (Exception e) {
			String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
			// If the failure happens after the success record was saved, a second record with
			// status 0 is saved for the same task.
			saveErrorDeployPackage(dpParam, null, stackMsg);
			DeployLog.error(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package, stackMsg, e);
		}
	}

	/**
	 * 重建所有差异版本的元数据和应用
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> rebuildAllDiffVer(DeployPackageParam dpParam, DeployState deployState) {
		// Metadata is rebuilt before applications because the application rebuild follows the
		// metadata pass; progress is set to 0 at the start, 0.70 after metadata, and the state is
		// finished at the end.
		long start = System.currentTimeMillis();
		Map<String, Object> rebuildResult = new HashMap<>(16);
		// 针对并行计算
		List<BuildResult> successResult = Collections.synchronizedList(new ArrayList<BuildResult>());
		List<BuildResult> failedResult = Collections.synchronizedList(new ArrayList<BuildResult>());

		// 1、清全局各级缓存
		// 1)元数据缓存
		if (!(this.upgradeStrategy instanceof PreUpgradeStrategy)) {
			MetadataDao.cleanAllAppMetadataCache();
			MetadataDao.cleanPreinsdataCache();
		}
		long clearCacheCost = System.currentTimeMillis() - start;

		long rebuildStart = System.currentTimeMillis();
		// The current app group is the default, and a non-blank app group in the parameter
		// replaces it, so the parameter wins whenever it is set.
		String buildAppGroup = AppGroupUtils.getCurrentAppGroup();
		if (StringUtils.isNotBlank(dpParam.getAppGroup())) {
			buildAppGroup = dpParam.getAppGroup();
		}

		// 2、执行元数据重构
		if (deployState == null) {
			deployState = new DeployState(dpParam.getTaskId());
		}
		deployState.setProgress(new BigDecimal(0));
		boolean success = true;

		// Timing around this call gives rebuildCost, which the Dym log reports separately from the
		// application rebuild cost.
		Map<String, Object> metaResult = rebuildAllMeta(dpParam, buildAppGroup, deployState);

		successResult.addAll((List<BuildResult>) metaResult.get(SUCCESS));
		failedResult.addAll((List<BuildResult>) metaResult.get(FAILED));
		// 元数据重刷完成后更新部署状态信息
		deployState.setProgress(BigDecimal.valueOf(0.70));
		long rebuildEnd = System.currentTimeMillis();
		long rebuildCost = rebuildEnd - rebuildStart;

		// 3、对botp单据转换规则、回写规则进行缓存清理
		if (!(this.upgradeStrategy instanceof PreUpgradeStrategy)) {
			((IBOTPMetadataReaderProxy) BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class))
					.clearAllConvertRuleCache();
			((IBOTPMetadataReaderProxy) BOTPServiceFactory.getSingletonService(IBOTPMetadataReaderProxy.class))
					.clearAllWriteBackRuleCache();
		}
		long botpCost = System.currentTimeMillis() - rebuildEnd;

		// 4、元数据重刷完成后执行应用的重建
		long appStart = System.currentTimeMillis();
		Map<String, Object> appResult = rebuildAllAppMeta(dpParam, buildAppGroup, deployState);
		successResult.addAll((List<BuildResult>) appResult.get(SUCCESS));
		failedResult.addAll((List<BuildResult>) appResult.get(FAILED));
		// Status is false when either pass reported any failure; for example, 120 successes and 1
		// failure give status false.
		if (failedResult.size() > 0) {
			success = false;
		}
		long rebuildAppCost = System.currentTimeMillis() - appStart;
		long end = System.currentTimeMillis();
		long cost = end - start;
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, String.format(
				ResManager.loadKDString(
						"总耗时(重建开始->重建结束)：%1$s ms \n" + " 清除应用及数据缓存耗时：%2$s ms \n" + " 重建应用耗时："
								+ "%3$s ms \n" + " 重建元数据耗时：%4$s ms \n" + " 清除botp缓存耗时：%5$s ms",
						"DeployPackageServiceImpl_17", "bos-mservice-form"),
				cost, clearCacheCost, rebuildAppCost, rebuildCost, botpCost));
		// 5、封装返回对象
		int appCount = appResult.get(COUNT) == null ? 0 : (int) appResult.get(COUNT);
		int metaCount = metaResult.get(COUNT) == null ? 0 : (int) metaResult.get(COUNT);
		int count = appCount + metaCount;

		rebuildResult.put(FAILED, failedResult);
		rebuildResult.put(SUCCESS, successResult);
		rebuildResult.put(COUNT, count);
		rebuildResult.put(STATUS, success);

		// The state is finished before the optional cost log, so progress is final even if the
		// statistics take time or fail.
		deployState.finish();

		// 6、统计数据
		if (DePaUtil.enableCostLog) {
			DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
					ResManager.loadKDString("根据元数据和应用重建结果进行耗时详情统计分析如下：",
							"DeployPackageServiceImpl_28", "bos-mservice-form"));
			try {
				costLog(dpParam, appResult, metaResult);
			} catch (Exception e) {
				DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
						String.format("costLog print fail. stack:%s", DeployLog.getExceptionStackTraceMessage(e)));
			}
		}
		return rebuildResult;
	}

	/**
	 * The mapping is reloaded on this instance first, then other cluster nodes are notified to
	 * reload it as well.
	 */
	private void reloadClusterAppMapping() {
		// 重新加载应用到集群的映射
		Cluster.reloadAppCloudMapping();

		// 通知集群同步重新加载
		DeployClusterNotify.notifySync("reloadAppCloudMapping");
	}

	/**
	 * 保存异常部署包信息
	 */
	private void saveErrorDeployPackage(DeployPackageParam dpParam, DeployPackageInfo dpInfo, String errMsg) {
		// Both callers pass null, so the record is always built here from the parameter with
		// status 0 and the stack trace as its content.
		if (dpInfo == null) {
			dpInfo = new DeployPackageInfo(dpParam.getTaskId(), dpParam.getPkName(), dpParam.getType(),
					dpParam.getVer(), 0);
			dpInfo.setIsv(dpParam.getIsv());
			dpInfo.setContent(errMsg);
		}
		DeployPackageInfo.saveDeployInfo(dpInfo, dpInfo.getClass());
	}

	/**
	 * 记录应用元数据重刷耗时日志
	 */
	private void costLog(DeployPackageParam dpParam, Map<String, Object> appResult, Map<String, Object> metaResult) {
		// 总耗时
		long costTotal = 0;
		// 总等待耗时
		long waitCostTotal = 0;
		// 应用耗时
		long appCostTotal = 0;
		// 应用等待耗时
		long appWaitCostTotal = 0;
		// 元数据耗时
		long metaCostTotal = 0;
		// 元数据等待耗时
		long metaWaitCostTotal = 0;
		// 应用耗时TOP
		List<BuildResult> appTopCost = new ArrayList<>(10);
		// 应用等待耗时TOP
		List<BuildResult> appTopWaitCost = new ArrayList<>(10);
		// 元数据耗时TOP
		List<BuildResult> metaTopCost = new ArrayList<>(10);
		// 元数据等待耗时TOP
		List<BuildResult> metaTopWaitCost = new ArrayList<>(10);
		// Totals from parseResult are summed per pass and overall; a null result map leaves that
		// pass's totals and top lists empty.
		Map<String, Object> map;
		if (appResult != null) {
			map = parseResult(appResult, appTopCost, appTopWaitCost);
			if (map != null) {
				appCostTotal = map.get("costTotal") == null ? 0 : (long) map.get("costTotal");
				appWaitCostTotal = map.get("waitCostTotal") == null ? 0 : (long) map.get("waitCostTotal");
				costTotal += appCostTotal;
				waitCostTotal += appWaitCostTotal;
			}
		}
		if (metaResult != null) {
			map = parseResult(metaResult, metaTopCost, metaTopWaitCost);
			if (map != null) {
				metaCostTotal = map.get("costTotal") == null ? 0 : (long) map.get("costTotal");
				metaWaitCostTotal = map.get("waitCostTotal") == null ? 0 : (long) map.get("waitCostTotal");
				costTotal += metaCostTotal;
				waitCostTotal += metaWaitCostTotal;
			}
		}
		// 服务器内核数
		int cpuCore = Runtime.getRuntime().availableProcessors();
		// 实际使用线程数
		long thread = cpuCore < DePaUtil.MAX_Threads ? cpuCore : DePaUtil.MAX_Threads;
		// 预计理想值
		long appIdealCost = appCostTotal / thread;
		// 应用数量
		int appCount = appResult != null && appResult.get(COUNT) != null ? (int) appResult.get(COUNT) : 0;
		// 应用线程数
		int appTasks = 0;
		// 应用平均耗时
		long appAverageCost = 0;
		// 应用平均等待耗时
		long appAverageWaitCost = 0;
		if (appCount > 0) {
			// One task per started batch, as the rebuild splits them: 25 items with a batch size of
			// 10 give 3 tasks.
			appTasks = (appCount + DePaUtil.BATCH_SIZE - 1) / DePaUtil.BATCH_SIZE;
			appAverageCost = appIdealCost < appCount ? appIdealCost % appCount : appIdealCost / appCount;
			appAverageWaitCost = appWaitCostTotal < appTasks ? appWaitCostTotal % appTasks : appWaitCostTotal / appTasks;
		}
		// 元数据数量
		int metaCount = metaResult != null && metaResult.get(COUNT) != null ? (int) metaResult.get(COUNT) : 0;
		// 预计理想值
		long metaIdealCost = metaCostTotal / thread;
		// 元数据线程数
		int metaTasks = 0;
		// 元数据平均耗时
		long metaAverageCost = 0;
		// 元数据平均等待耗时
		long metaAverageWaitCost = 0;
		if (metaCount > 0) {
			metaTasks = (metaCount + DePaUtil.BATCH_SIZE - 1) / DePaUtil.BATCH_SIZE;
			metaAverageCost = metaIdealCost < metaCount ? metaIdealCost % metaCount : metaIdealCost / metaCount;
			metaAverageWaitCost = metaWaitCostTotal < metaTasks ? metaWaitCostTotal % metaTasks : metaWaitCostTotal / metaTasks;
		}

		// costTotal adds each item's own cost, so with parallel threads it exceeds the elapsed
		// time logged by rebuildAllDiffVer.
		String costMsg = String.format(ResManager.loadKDString("应用及元数据重建实际执行总耗时（不考虑并行执行的单个元数据重建实际执行耗时累加）：%1$s ms \n"
				+ " 应用执行耗时：%2$s ms \n 元数据执行耗时：%3$s ms",
				"DeployPackageServiceImpl_18", "bos-mservice-form"), costTotal,
				appCostTotal, metaCostTotal);
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, costMsg);

		String appCostDetailMsg = String.format(ResManager.loadKDString("本次共重建%1$s个应用，分为%2$s个线程任务，每个线程任务批量执行%3$s个应用，线程池核心线程数为：%4$s，服务器cpu核数："
				+ "%5$s，预计理想执行耗时应为： %6$s / %7$s = %8$s ms，平均耗时：%9$s ms",
				"DeployPackageServiceImpl_19", "bos-mservice-form"), appCount, appTasks, DePaUtil.BATCH_SIZE,
				DePaUtil.MAX_Threads, cpuCore, appCostTotal, thread, appIdealCost, appAverageCost);
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, appCostDetailMsg);

		String metaCostDetailMsg = String.format(ResManager.loadKDString("本次共重建%1$s个元数据，分为%2$s个线程任务，每个线程任务批量执行%3$s个元数据，线程池核心线程数"
				+ "为：%4$s，服务器cpu核数：%5$s，预计理想执行耗时应为： %6$s / %7$s = %8$s ms，平均耗时：%9$s ms",
				"DeployPackageServiceImpl_20", "bos-mservice-form"), metaCount, metaTasks,
				DePaUtil.BATCH_SIZE, DePaUtil.MAX_Threads, cpuCore, metaCostTotal, thread, metaIdealCost, metaAverageCost);
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, metaCostDetailMsg);

		// 等待时间分析
		String waitCostMsg = String
				.format(ResManager.loadKDString("应用及元数据线程等待执行机会总耗时：%1$s ms",
						"DeployPackageServiceImpl_21", "bos-mservice-form"),
						waitCostTotal)
				+ "\n"
				+ String.format(ResManager.loadKDString("应用线程等待耗时：%1$s ms", "DeployPackageServiceImpl_23",
						"bos-mservice-form"), appWaitCostTotal)
				+ "\n"
				+ String.format(ResManager.loadKDString("应用线程任务数为：%1$s", "DeployPackageServiceImpl_24",
						"bos-mservice-form"), appTasks)
				+ "，"
				+ String.format(ResManager.loadKDString("平均等待耗时：%1$s ms；", "DeployPackageServiceImpl_27",
						"bos-mservice-form"), appAverageWaitCost)
				+ "\n\n"
				+ String.format(ResManager.loadKDString("元数据线程等待耗时：%1$s ms", "DeployPackageServiceImpl_25",
						"bos-mservice-form"), metaWaitCostTotal)
				+ "\n"
				+ String.format(ResManager.loadKDString("元数据线程任务数为：%1$s", "DeployPackageServiceImpl_26",
						"bos-mservice-form"), metaTasks)
				+ "，"
				+ String.format(ResManager.loadKDString("平均等待耗时：%1$s ms；", "DeployPackageServiceImpl_27",
						"bos-mservice-form"), metaAverageWaitCost);
		// All messages go to the Dym category, keeping the statistics separate from the package
		// log.
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, waitCostMsg);

		// 应用耗时TOP
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
				String.format(
						ResManager.loadKDString("应用执行耗时TOP:%s", "DeployPackageServiceImpl_11", "bos-mservice-form"),
						JSON.toJSONString(appTopCost, true)));
		// 元数据耗时TOP
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
				String.format(
						ResManager.loadKDString("元数据执行耗时TOP:%s", "DeployPackageServiceImpl_12", "bos-mservice-form"),
						JSON.toJSONString(metaTopCost, true)));
		// 应用等待耗时TOP
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
				String.format(
						ResManager.loadKDString("应用线程等待耗时TOP:%s", "DeployPackageServiceImpl_13", "bos-mservice-form"),
						JSON.toJSONString(appTopWaitCost, true)));
		// 元数据等待耗时TOP
		DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
				String.format(ResManager.loadKDString("元数据线程等待耗时TOP:%s", "DeployPackageServiceImpl_14",
						"bos-mservice-form"),
						JSON.toJSONString(metaTopWaitCost, true)));
	}

	/**
	 * Adds the cost and wait cost of every success and failed BuildResult, and fills the two given
	 * lists with the slowest items by cost and by wait cost; missing success or failed lists are
	 * treated as empty.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> parseResult(Map<String, Object> result, List<BuildResult> subTopCost,
			List<BuildResult> subTopWaitCost) {
		// 总耗时
		long costTotal = 0;
		// 总等待耗时
		long waitCostTotal = 0;
		// The returned map always holds both totals as Long values, which costLog casts with
		// (long).
		Map<String, Object> map = new HashMap<String, Object>(16);
		List<BuildResult> list = new ArrayList<BuildResult>(10);
		if (result.get(SUCCESS) != null) {
			list.addAll((List<BuildResult>) result.get(SUCCESS));
		}
		if (result.get(FAILED) != null) {
			list.addAll((List<BuildResult>) result.get(FAILED));
		}
		for (BuildResult r : list) {
			costTotal += r.getCost();
			waitCostTotal += r.getWaitCost();
		}
		// 耗时排序
		list.sort(Comparator.comparing(BuildResult::getCost).reversed());
		int count = list.size();
		// The top sizes are clamped to the item count, so 3 results with a top size of 10 give
		// sublists of 3 and an empty result gives empty sublists.
		int topSize = DePaUtil.TOP_COST_SIZE > count ? count : DePaUtil.TOP_COST_SIZE;
		int waitTopSize = DePaUtil.TOP_WAIT_COST_SIZE > count ? count : DePaUtil.TOP_WAIT_COST_SIZE;
		// Elements are copied out before the list is sorted again by wait cost; keeping the
		// subList view would tie the top list to a list that is then reordered.
		subTopCost.addAll(list.subList(0, topSize));
		// 等待耗时排序
		list.sort(Comparator.comparing(BuildResult::getWaitCost).reversed());
		subTopWaitCost.addAll(list.subList(0, waitTopSize));
		map.put("costTotal", costTotal);
		map.put("waitCostTotal", waitCostTotal);
		return map;
	}

	public UpgradeStrategy getUpgradeStrategy() {
		return upgradeStrategy;
	}

	/**
	 * Changing the strategy affects later rebuild calls, including whether caches are cleared; a
	 * null value leaves the helpers' own strategy in place.
	 */
	public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
		this.upgradeStrategy = upgradeStrategy;
	}
}
