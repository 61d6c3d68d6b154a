/*
 * Finishes a pre-upgrade by reading the prepared data stored for the upgrade id and applying it.
 * The constructor deserializes cache and language-resource records, removes duplicates and stores
 * them in one UpgradeFinalizeContext that the background tasks share. execute then syncs
 * pre-upgrade tables into the original tables and runs cache cleaning and, depending on a flag,
 * table alteration on a shared pool. It also rebuilds balance models for the recorded apps,
 * deploys METADATA entries, refreshes the schedule wheel and resets ext jars. Errors and warnings
 * collect in the DeployResult, which is logged and saved at the end.
 */
package kd.bos.service.upgrade.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.meta.resource.MetadataResourceFactory;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.upgrade.cache.LangResourceCache;
import kd.bos.metadata.upgrade.cache.PreUpgradeRebuildAppRecord;
import kd.bos.metadata.upgrade.cache.PreUpgradeRebuildDymRecord;
import kd.bos.metadata.upgrade.predata.PrepData;
import kd.bos.metadata.upgrade.predata.PrepDataDao;
import kd.bos.metadata.upgrade.predata.PrepDataType;
import kd.bos.metadata.upgrade.predata.PrepFileType;
import kd.bos.metadata.upgrade.sync.PreUpgradeTableDataSync;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.threads.ThreadPools;
import kd.bos.upgrade.ExtJarApi;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 该类主要做预升级后续处理（包括清缓存、元数据同步、表结构自动调整）
 */
public class UpgradeFinalizeProcessor {

	/**
	 * Property key read at class load and again whenever the configuration listener below fires.
	 */
	private static final String PRE_UPGRADE_ALTER_TABLE = "preUpgrade.support.alter.table";

	/**
	 * Static, so every instance shares it. A missing property counts as true; a set one is true
	 * only for a case-insensitive "true".
	 */
	private static boolean preUpgradeAlterTable = Boolean.parseBoolean(System.getProperty(PRE_UPGRADE_ALTER_TABLE, "true"));

	static {
		// 监听动态属性变化
		ConfigurationUtil.observeChange(PRE_UPGRADE_ALTER_TABLE, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// The flag is recomputed from the system property, not from newValue, so it only
				// changes if the system property itself holds the new value.
				preUpgradeAlterTable = Boolean.parseBoolean(System.getProperty(PRE_UPGRADE_ALTER_TABLE, "true"));
			}
		});
	}

	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	private static final Log log = LogFactory.getLog(UpgradeFinalizeProcessor.class);
	/**
	 * Static pool of 6 threads, shared by every instance's asyncProcess.
	 */
	private static final ExecutorService es = ThreadPools.newExecutorService("UpgradeFinalizeProcessorPool", 6);

	private final UpgradeContext context;
	/**
	 * Handed to every background task; its record lists are filled in initPrepData before any task
	 * is submitted.
	 */
	private UpgradeFinalizeContext upgradeFinalizeContext;
	private List<PrepData> prepDataList;
	/**
	 * Holds at most one record per id; the first one read wins.
	 */
	private final List<PreUpgradeRebuildDymRecord> rebuildDymRecords = new ArrayList<>(10);
	private final List<PreUpgradeRebuildAppRecord> rebuildAppRecords = new ArrayList<>(10);
	private final List<LangResourceCache> langResourceCacheList = new ArrayList<>(10);

	/**
	 * The prepared data is read and parsed eagerly here, so execute works only on lists already in
	 * memory.
	 */
	public UpgradeFinalizeProcessor(UpgradeContext context) {
		this.context = context;
		this.upgradeFinalizeContext = new UpgradeFinalizeContext();
		this.upgradeFinalizeContext.setUpgradeContext(context);
		initPrepData();
	}

	/**
	 * Steps run in order on the calling thread except the tasks in asyncProcess. An exception from
	 * syncData, rebuildBalanceModel or deployMetadata is not caught here, so the later steps,
	 * including saveDeployInfo, would then be skipped.
	 */
	public void execute() {

		syncData();
		asyncProcess();
		rebuildBalanceModel();
		deployMetadata();
		scheduleMangerTrigger();

		long taskId = context.getParam().getTaskId();
		String fullVer = context.getParam().getFullVer();
		try {
			// A reset failure is logged and added to the result errors but does not stop the
			// remaining steps.
			ExtJarApi.reset(RequestContext.get().getAccountId());
		} catch (Exception e) {
			DeployLog.error(taskId, fullVer, DeployCategory.Package,
					String.format("reset ext jar error, stack:%s", DeployLog.getExceptionStackTraceMessage(e)), e);
			context.getResult().addError(e.getMessage());
		}
		DeployResult result = context.getResult();
		DeployLog.info(taskId, fullVer, DeployCategory.Package, "result error size is:" + result.getError().size());
		// '0' when there is any error, whatever the warnings; '5' when there are no errors but at
		// least one warning; '1' otherwise. For example, 0 errors and 2 warnings give '5'. The
		// value is only logged.
		char res = result.getError().size() > 0 ? '0' : (result.getWarn().size() > 0 ? '5' : '1');
		DeployLog.info(taskId, fullVer, DeployCategory.Package, "packageInfo result is:" + res);
		PreUpgradeInfoHelper.saveDeployInfo(context);
	}

	/**
	 * When nothing is read, the three record lists stay empty but are still set on the finalize
	 * context, so tasks see empty lists, never null.
	 */
	private void initPrepData() {
		this.prepDataList = PrepDataDao.read(this.context.getUpgradeId());
		if (this.prepDataList != null && !this.prepDataList.isEmpty()) {
			// Only CACHE entries are split by file type; CACHE entries of any other file type are
			// ignored.
			List<PrepData> dataList = this.prepDataList.stream().filter(prepData1 -> prepData1.getPrepDataType() == PrepDataType.CACHE).collect(Collectors.toList());
			List<PrepData> dymDataList = dataList.stream().filter(prepData1 -> prepData1.getPrepFileType() == PrepFileType.DYM).collect(Collectors.toList());
			List<PrepData> appDataList = dataList.stream().filter(prepData1 -> prepData1.getPrepFileType() == PrepFileType.APP).collect(Collectors.toList());
			List<PrepData> langResourceList = this.prepDataList.stream().filter(prepData1 -> prepData1.getPrepDataType() == PrepDataType.LANG_RESOURCE_CACHE)
					.collect(Collectors.toList());

			Set<String> dymIds = new HashSet<>(dymDataList.size());
			for (PrepData prepData : dymDataList) {
				PreUpgradeRebuildDymRecord dymData = SerializationUtils.fromJsonString(prepData.getData(), PreUpgradeRebuildDymRecord.class);
				// HashSet.add returns false for an id already seen, so a later duplicate, such as
				// a second DYM record with the same id, is dropped.
				if (dymIds.add(dymData.getId())) {
					this.rebuildDymRecords.add(dymData);
				}
			}

			Set<String> appIds = new HashSet<>(appDataList.size());
			for (PrepData prepData : appDataList) {
				PreUpgradeRebuildAppRecord appData = SerializationUtils.fromJsonString(prepData.getData(), PreUpgradeRebuildAppRecord.class);
				if (appIds.add(appData.getAppId())) {
					this.rebuildAppRecords.add(appData);
				}
			}

			Set<String> langResourceIds = new HashSet<>(langResourceList.size());
			for (PrepData prepData : langResourceList) {
				LangResourceCache langResourceCache = SerializationUtils.fromJsonString(prepData.getData(), LangResourceCache.class);
				// Deduplication uses the form id, app and language, so each app and language of a
				// form reaches asyncLangResource.
				if (langResourceIds.add(String.join("|", langResourceCache.getFormId(), langResourceCache.getAppId(),
						langResourceCache.getLang()))) {
					this.langResourceCacheList.add(langResourceCache);
				}
			}
		}

		this.upgradeFinalizeContext.setRebuildDymRecords(this.rebuildDymRecords);
		this.upgradeFinalizeContext.setRebuildAppRecords(this.rebuildAppRecords);
		this.upgradeFinalizeContext.setLangResourceCacheList(this.langResourceCacheList);
	}

	/**
	 * Does nothing when there is no DeployParam. A refresh failure is logged as a warning only and
	 * is not added to the DeployResult.
	 */
	private void scheduleMangerTrigger() {
		DeployParam deployParam = context.getParam();
		if (deployParam == null) {
			return;
		}
		long scheduleStart = System.currentTimeMillis();
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				"preUpgrade finalize schedule service start。");

		try {
			ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
			scheduleManager.refreshScheduleWheel();
		} catch (Exception e) {
			String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
			DeployLog.warn(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					String.format("preUpgrade finalize schedule service execute error,err:%s", stackMsg));
		}
		long scheduleEnd = System.currentTimeMillis();
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				String.format("preUpgrade finalize schedule service end。 cost:%s", scheduleEnd - scheduleStart));

	}

	/**
	 * Only the cache-clean task and the alter-table task are awaited. The alter-table task is
	 * submitted only when preUpgradeAlterTable is true. The language-resource task is not awaited
	 * and may still be running after this method returns. Each wait lasts up to one hour; a
	 * timeout is logged and the loop goes on without cancelling the task. UpgradeFinalizeRunnable
	 * catches every Throwable, so a failing task normally still completes its Future without an
	 * ExecutionException.
	 */
	private void asyncProcess() {
		List<Future<?>> futures = new ArrayList<>(2);
		futures.add(es.submit(asyncCleanCache()));
		if (UpgradeFinalizeProcessor.preUpgradeAlterTable) {
			futures.add(es.submit(asyncAlterTable()));
		}
		es.submit(asyncLangResource());
		for (Future<?> future : futures) {
			try {
				future.get(1, TimeUnit.HOURS);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				log.error("UpgradeFinalizeProcessor asyncProcess error", e);
			}
		}
	}

	/**
	 * Copies the pre-upgrade tables into the original tables before the cache and table steps run.
	 * Failures are not caught here.
	 */
	private void syncData() {
		DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
				ResManager.getKDString("UpgradeFinalizeProcessor_2", BOS_MSERVICE_FORM, new Object[0]));

		long start = System.currentTimeMillis();
		PreUpgradeTableDataSync tableDataSync = new PreUpgradeTableDataSync();
		tableDataSync.preUpgradeTable2OriginalTable();
		long end = System.currentTimeMillis();
		DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
				String.format(ResManager.loadKDString("元数据同步完成，耗时：%s", "UpgradeFinalizeProcessor_3", BOS_MSERVICE_FORM, new Object[0]), (end - start)));
	}

	/**
	 * Each runnable captures the calling thread's RequestContext when it is built, and the worker
	 * thread installs it before running.
	 */
	private UpgradeFinalizeRunnable asyncCleanCache() {
		return new UpgradeFinalizeRunnable(context -> {
			UpgradeFinalizeCacheClean clean = new UpgradeFinalizeCacheClean(context);
			clean.setPrepDymRecordList(context.getRebuildDymRecords());
			clean.setPrepAppRecordList(context.getRebuildAppRecords());
			clean.cleanCache();
		}, upgradeFinalizeContext, RequestContext.get());
	}

	private UpgradeFinalizeRunnable asyncLangResource() {
		return new UpgradeFinalizeRunnable(context -> {

			// Groups languages by app id, and the set removes repeats. For example, records (app1,
			// zh_CN) and (app1, en_US) give app1 → {zh_CN, en_US}. zh_CN then clears only the DB
			// cache, while en_US clears both the bundle and the DB cache.
			Map<String, Set<String>> appLangResourceMap = new HashMap<>(16);
			context.getLangResourceCacheList().forEach(langResourceCache -> appLangResourceMap
					.computeIfAbsent(langResourceCache.getAppId(), k -> new HashSet<>())
					.add(langResourceCache.getLang()));

			for (Map.Entry<String, Set<String>> entry : appLangResourceMap.entrySet()) {
				String appNumber = entry.getKey();
				Set<String> langs = entry.getValue();
				for (String lang : langs) {
					if (!"zh_CN".equals(lang)) {
						MetadataResourceFactory.getResourceProvider().clearResBundleCache(appNumber,
								Lang.from(lang).getLocale());
					}
					MetadataResourceFactory.getResourceProvider().clearResDBCache(appNumber,
							Lang.from(lang).getLocale());
				}
			}
		}, upgradeFinalizeContext, RequestContext.get());
	}

	private UpgradeFinalizeRunnable asyncAlterTable() {
		return new UpgradeFinalizeRunnable(context -> {
			// Reads the enclosing field rather than the lambda parameter; both refer to the same
			// UpgradeFinalizeContext.
			PreUpgradeAlterTable upgradeAlterTable = new PreUpgradeAlterTable(upgradeFinalizeContext.getRebuildDymRecords(), upgradeFinalizeContext.getUpgradeContext());
			upgradeAlterTable.alterTableAsync();
		}, upgradeFinalizeContext, RequestContext.get());
	}

	private void rebuildBalanceModel() {
		DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
				ResManager.getKDString("UpgradeFinalizeProcessor_5", BOS_MSERVICE_FORM, new Object[0]));

		long start = System.currentTimeMillis();

		// App ids are already unique after initPrepData; the set still guards the call against
		// repeats.
		Set<String> appIdSet = new HashSet<>(10);
		for (PreUpgradeRebuildAppRecord record : rebuildAppRecords) {
			appIdSet.add(record.getAppId());
		}

		MetadataServiceImpl metadataService = new MetadataServiceImpl();
		metadataService.setUpgradeStrategy(context.getParam().getUpgradeStrategy());
		Map<String, Object> rebuildBalanceModelResult = metadataService.
				rebuildBalanceModelMeta(new ArrayList<>(appIdSet));
		// Any failure reports the whole batch as a warning, and the success list is then not
		// recorded.
		List<String> errorMsg = (List<String>) rebuildBalanceModelResult.get("failed");
		if (!errorMsg.isEmpty()) {
			String rebuildErrorMsg = SerializationUtils.toJsonString(errorMsg);
			context.getResult().addWarn(rebuildErrorMsg);
			DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
					rebuildErrorMsg);
		} else {
			List<String> successMsg = (List<String>) rebuildBalanceModelResult.get("success");
			String rebuildSuccessMsg = SerializationUtils.toJsonString(successMsg);
			context.getResult().addInfo(rebuildSuccessMsg);
			DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
					rebuildSuccessMsg);
		}

		long end = System.currentTimeMillis();
		DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
				String.format(ResManager.loadKDString("重建余额表、余额更新规则完成，耗时：%s", "UpgradeFinalizeProcessor_7", BOS_MSERVICE_FORM, new Object[0]), (end - start)));
	}

	/**
	 * Only METADATA entries are passed to UpgradeFinalDeploy; with none, nothing is deployed.
	 */
	private void deployMetadata() {
		if (this.prepDataList == null || this.prepDataList.isEmpty()) {
			return;
		}
		List<PrepData> deployMeta = this.prepDataList.stream().filter(prepData -> prepData.getPrepDataType() == PrepDataType.METADATA).collect(Collectors.toList());
		if (deployMeta.isEmpty()) {
			return;
		}
		UpgradeFinalDeploy finalDeploy = new UpgradeFinalDeploy(deployMeta, this.context);
		finalDeploy.execute();
	}

}
