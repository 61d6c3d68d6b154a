/*
 * Deploys one application's content from an upgrade package and drives the release and stop steps
 * of a gray (grouped) deployment. deployByAppId reads a category bit mask and sends the app to
 * script, XML preset data, metadata (dym) and hot-swap jar deployment. These steps share a set of
 * already executed script names and write progress and errors into DeployAppInfo and DeployResult.
 * Metadata deployment collects the forms and apps to rebuild, writes gray bookkeeping when an app
 * group is set, then rebuilds runtime metadata. releaseGray and stopGray read the group's stored
 * release status, advance it step by step, clear caches and persist a DeployInfo record with the
 * outcome.
 */
package kd.bos.service.upgrade.deploy;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.gray.GrayAppInfo;
import kd.bos.entity.gray.GrayInfo;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployParameter;
import kd.bos.metadata.deploy.MetaDeploy;
import kd.bos.metadata.deploy.gray.GrayDeployMetadataWriter;
import kd.bos.metadata.devportal.AppDesignMetaReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mservice.print.param.PrintDeployFile;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.DeployServiceFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.after.DeployPackageApp;
import kd.bos.service.upgrade.deploy.extplugin.DefDeployMetaSubPlugin;
import kd.bos.service.upgrade.deploy.extplugin.DeployBeforeArgs;
import kd.bos.service.upgrade.deploy.extplugin.IDeployMetaSubPlugin;
import kd.bos.service.upgrade.deploy.extplugin.IPluginProxyUtil;
import kd.bos.service.upgrade.deploy.extplugin.PluginProxyImpl;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.upgrade.ExtJarApi;
import kd.bos.util.ExceptionUtils;

/**
 * Gray mode is on whenever the inherited app group is non-blank, and the inherited locale decides
 * whether metadata is deployed as multi-language content.
 */
public class DeployDataModel extends DeplayDataModelBase {
	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
	/**
	 * Error level value that makes deployMetadataFile throw after a failed file deployment.
	 */
	private static final String ERROR = "error";
	/**
	 * Key under which rebuild results list failure messages; any non-empty list under it marks the
	 * rebuild as failed.
	 */
	private static final String FAILED = "failed";
	/**
	 * Key of the status code in the maps returned by the gray methods: "1" done, "0" failed, "5"
	 * needs user action, matching the DeployInfo result chars that the callers set.
	 */
	private static final String RESULT = "result";
	private static final String ERROR_INFO = "errorInfo";
	private static final String MESSAGE = "message";
	/**
	 * Locale treated as the base language; deploying under it never counts as a first
	 * multi-language deployment and always rebuilds metadata.
	 */
	private static final String ZH_CN = "zh_CN";

	/**
	 * Creates the plugin proxy that runs beforeDeploy hooks on each metadata file before it is
	 * written.
	 */
	private IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();
	/**
	 * Lazily filled from a system property by getForceRebuildMultiLang; null means the property
	 * has not been read yet.
	 */
	private Boolean forceRebuildMultiLang;

	@Override
	public boolean checkVer(AbsractVersion deployingVer) {
		// Deployment proceeds only if the version itself and its dependencies both pass their
		// checks.
		if (deployingVer.checkVer() && deployingVer.checkRely())
			return true;
		return false;
	}

	@Override
	public void deployByAppId(DeployAppInfo appInfo, DeployResult result, int category) throws IOException {
		// Version plus iteration, for example "5.0" with iteration "3" gives "5.0.3", used here
		// only to tag log entries.
		String fullVer = String.format("%s.%s", appInfo.getVer(), appInfo.getDeployInfo().getIteration());
		DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package,
				String.format("begin deploy app %s  ...", appInfo.getName()));
		final Set<String> existSqlFile = new HashSet<String>(10);
		// Executed script and XML names are loaded once and shared by deployScript and deployXml
		// so that files already run are skipped; with neither list present the set stays empty.
		if (!appInfo.getScriptInfoList().isEmpty() || !appInfo.getXmlFileList().isEmpty()) {
			long start = new Date().getTime();
			existSqlFile.addAll(DeployScriptInfo.existScript(appInfo));
			long end = new Date().getTime();
			long cost = end - start;
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, String.format(
					ResManager.loadKDString("查询应用%1$s下脚本执行记录耗时:%2$s.", "DeployDataModel_0", BOS_MSERVICE_FORM),
					appInfo.getName(), cost));
		}
		// A big-table patch runs only the script step, whatever the category.
		if (isBigTablePack()) {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, String.format(
					ResManager.loadKDString("执行应用%s大表补丁.", "DeployDataModel_1", BOS_MSERVICE_FORM), appInfo.getName()));
			deployScript(appInfo, category, result, existSqlFile);
		} else {
			// Category is a bit mask where 0 means everything: bits 2, 8 and 16 select scripts, 4
			// selects XML, 1 selects metadata and 32 selects jars. For example, category 6 runs
			// deployScript (bit 2) and deployXml (bit 4) but skips metadata and jars.
			if (category == 0 || (category & 2) == 2 || (category & 8) == 8 || (category & 0x10) == 16) {
				deployScript(appInfo, category, result, existSqlFile);
			}
			if (category == 0 || (category & 4) == 4) {
				deployXml(appInfo, result, existSqlFile);
			}
			if (category == 0 || (category & 1) == 1) {
				deployDym(appInfo, result);
			}
			if (category == 0 || (category & 0x20) == 32) {
				deployJar(appInfo, result);
			}
		}

		// Progress is set to complete even when steps reported errors; failures are carried in the
		// result objects instead.
		appInfo.setProgVal(new BigDecimal(1));
		DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package,
				String.format("end deploy app %s.", appInfo.getName()));
	}

	public Map<String, Object> releaseGray(DeployParam deployParam) {
		String appGroup = deployParam.getAppGroup();
		// The group is stored on the instance because executeReleaseGray and the cache helpers
		// read it back through getAppGroup.
		this.setAppGroup(appGroup);
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				String.format("Release Gray %s begin...", appGroup));
		Map<String, Object> retMap = executeReleaseGray(deployParam);
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				String.format("Release Gray %s end.", appGroup));

		DeployInfo deployInfo = createDeployInfo(deployParam);
		deployInfo.setDescription("release gray");
		// Maps the step result onto the DeployInfo result char; only full success stops the
		// scheduler's gray configuration for the group.
		String result = (String) retMap.get(RESULT);
		boolean clearSchGrayConfig = false;
		if ("1".equals(result)) {
			// 置为done
			deployInfo.setResult('1');
			clearSchGrayConfig = true;
		} else if ("0".equals(result)) {
			deployInfo.setResult('0');
		} else {
			// 置为useraskfix
			deployInfo.setResult('5');
		}

		if (clearSchGrayConfig) {
			Map<String, Object> params = new HashMap<String, Object>(3);
			params.put("group", appGroup);
			ScheduleServiceHelper.stopGray(params);
		}

		// The record is saved for every outcome, keyed by the task id set in createDeployInfo.
		DeployPackageInfo.saveDeployInfo(deployInfo, DeployInfo.class);
		return retMap;
	}

	private Map<String, Object> executeReleaseGray(DeployParam deployParam) {
		// The result starts as success and is overwritten with "0" or "5" by the step that fails.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(RESULT, "1");

		String appGroup = this.getAppGroup();
		MetaGrayService mgs = new MetaGrayService();

		GrayInfo currentGrayInfo = mgs.getGrayInfo(appGroup);
		// A group without stored gray info is treated as status "0", so release starts from the
		// first step.
		String grayInfoStatus = "0";
		if (currentGrayInfo != null) {
			grayInfoStatus = currentGrayInfo.getReleaseStatus();
		}

		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				"status:" + grayInfoStatus);
		// Status "1" means release already completed; repeating it is refused with result "5".
		if ("1".equals(grayInfoStatus)) {
			map.put(RESULT, "5");
			map.put(MESSAGE,
					ResManager.loadKDString("灰度已结束，不能重复结束。", "DeployDataModel_2", BOS_MSERVICE_FORM));
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					ResManager.loadKDString("灰度已结束，不能重复结束.", "DeployDataModel_3", BOS_MSERVICE_FORM));
			return map;
		}

		// The steps below form a resumable chain: each runs when the local status equals its start
		// value, then advances it. The order is 0 → 2 (gray metadata released) → 3 (caches
		// cleared) → 4 (gray tables dropped) → 1 (gray info released). A failure returns at once
		// and leaves the stored status at the last completed step, so a retry resumes there. For
		// example, a run starting at "2" skips the metadata write.
		GrayDeployMetadataWriter writer = new GrayDeployMetadataWriter(appGroup);
		if ("0".equals(grayInfoStatus)) {
			try {
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"releaseGray begin ...");
				writer.releaseGray();

				// Local and stored status are updated together so the next block runs in this same
				// call.
				grayInfoStatus = "2";
				mgs.updateGrayInfoStatus(appGroup, "2");
				map.put(MESSAGE, "releaseGray finish");
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"releaseGray finish, status:STATUS_METAUPDATED.");
			} catch (Exception e) {
				map.put(RESULT, "0");
				String err = String.format("releaseGray failed, error: %s", getErrorMsg(e));
				map.put(MESSAGE, err);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
				return map;
			}
		}

		if ("2".equals(grayInfoStatus)) {
			try {
				MetaRebuilder mr = new MetaRebuilder(appGroup);
				List<BuildFormDesignMeta> metas = null;
				List<GrayAppInfo> appInfos = null;
				// Forms of the gray group are read before its tables change; the list drives the
				// default group's metadata cache clearing below.
				metas = mr.getAllRebuildFormDesignMeta(); // 获取所有的元数据（不含子表单）

				MetaRebuilder nativeMr = new MetaRebuilder("defaultGroup");
				AppDesignMetaReader adm = new AppDesignMetaReader();
				// Master metadata ids recorded for the group; the default-group rebuilder then
				// returns those forms together with their sub-forms.
				List<String> rebuildMetaIds = new ArrayList<String>(mgs.getMasterMetaGrayInfoByGroup(appGroup).size());
				for (MetaGrayInfo meta : mgs.getMasterMetaGrayInfoByGroup(appGroup)) {
					rebuildMetaIds.add(meta.getId());
				}
				List<BuildFormDesignMeta> nativeMetas = nativeMr.getRebuildFormDesignMeta(rebuildMetaIds);// 根据masterId获取所有关联的元数据包括子表单

				// Keeps only sub-forms: masters {A} and a native result {A, A1, A2} give [A1, A2]
				// to rebuild.
				List<String> graySubMetaIds = new ArrayList<String>(nativeMetas.size());
				for (BuildFormDesignMeta meta : nativeMetas) {
					if (!rebuildMetaIds.contains(meta.getId())) { // 排除主表单
						graySubMetaIds.add(meta.getId());
					}
				}

				try {
					// 重建子表单元数据
					MetadataServiceImpl metaImpl = new MetadataServiceImpl();
					Map<String, Object> rebuildResult = metaImpl.rebuildRunTimeFormMetas(graySubMetaIds);
					DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
							"rebuild child meta success, result:" + JSON.toJSONString(rebuildResult, true));
				} catch (Exception e) {
					// 重建子表单元数据失败只记录日志，不中断流程
					DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
							"rebuild child meta failed,:" + getErrorMsg(e));
				}
				appInfos = mgs.getGrayAppInfo(this.getAppGroup());

				// Caches are cleared under the default group; a null list skips its part, and the
				// permission cache is cleared in every case.
				if (metas != null) {
					// 清metacache
					clearMetaCache("defaultGroup", metas);
					DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
							"clear metaCache:" + metas.size());
				}
				if (appInfos != null) {
					clearAppCache("defaultGroup", appInfos);
					DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
							"clear appCache:" + appInfos.size());
				}

				// 清权限缓存
				clearPermCache();

				grayInfoStatus = "3";
				mgs.updateGrayInfoStatus(appGroup, "3");
				map.put(MESSAGE, "clearCache finish");
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"clearCache finish");
			} catch (Exception e) {
				map.put(RESULT, "0");
				String err = String.format("releaseGray finish,clearcache failed, error: %s", getErrorMsg(e));
				map.put(MESSAGE, err);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
				return map;
			}
		}

		if ("3".equals(grayInfoStatus)) {
			try {
				// Gray tables are dropped only after the caches are cleared, and the group's gray
				// metadata records are removed only after the drop succeeds.
				writer.dropGrayTable();
				mgs.removeGrayMeta(appGroup);
				grayInfoStatus = "4";
				mgs.updateGrayInfoStatus(appGroup, "4");
				map.put(MESSAGE, "dropTable finish");
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"dropTable finish");
			} catch (Exception e) {
				map.put(RESULT, "0");
				String err = String.format("dropTable failed, error: %s", getErrorMsg(e));
				map.put(MESSAGE, err);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
				return map;
			}
		}

		// A start status outside 0, 2, 3 and 4 runs none of the steps above and reaches here,
		// still returning result "1".
		try {
			if ("4".equals(grayInfoStatus)) {
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"release grayinfo. status:" + grayInfoStatus);
				mgs.releaseGrayInfo(appGroup);
				grayInfoStatus = "1";
			}
			map.put(MESSAGE, "release grayinfo finish");
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					"release grayinfo finish");
		} catch (Exception e) {
			// A failure at this last step reports "5" rather than "0"; the tables are already
			// dropped and the stored status stays "4".
			map.put(RESULT, "5");
			String err = String.format("releaseGray and dropTable finish, releaseGrayInfo failed, error: %s",
					getErrorMsg(e));
			map.put(MESSAGE, err);
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
		}
		return map;
	}

	public Map<String, Object> stopGray(DeployParam deployParam) {
		String appGroup = deployParam.getAppGroup();
		// Same wrapper as releaseGray: runs the stop, maps its result to the DeployInfo result
		// char and, on success, stops the scheduler gray configuration.
		this.setAppGroup(appGroup);
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				String.format("stop Gray %s begin...", appGroup));
		Map<String, Object> retMap = executeStopGray(deployParam);
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				String.format("stop Gray %s end.", appGroup));

		DeployInfo deployInfo = createDeployInfo(deployParam);
		deployInfo.setDescription("stop gray");
		String result = (String) retMap.get(RESULT);
		boolean clearSchGrayConfig = false;
		if ("1".equals(result)) {
			// 置为done
			deployInfo.setResult('1');
			clearSchGrayConfig = true;
		} else if ("0".equals(result)) {
			deployInfo.setResult('0');
		} else {
			// 置为useraskfix
			deployInfo.setResult('5');
		}

		if (clearSchGrayConfig) {
			Map<String, Object> params = new HashMap<String, Object>(3);
			params.put("group", appGroup);
			ScheduleServiceHelper.stopGray(params);
		}

		DeployPackageInfo.saveDeployInfo(deployInfo, DeployInfo.class);
		return retMap;
	}

	// 清除当前灰度分组的数据备份表
	public void dropGrayBackTable(Map<String, Object> param) {
		// Uses the group currently set on the instance, not any value from the map.
		GrayDeployMetadataWriter writer = new GrayDeployMetadataWriter(this.getAppGroup());
		writer.dropGrayBackTable();
	}

	private Map<String, Object> executeStopGray(DeployParam deployParam) {
		Map<String, Object> map = new HashMap<String, Object>();
		String appGroup = this.getAppGroup();
		MetaGrayService mgs = new MetaGrayService();

		GrayInfo currentGrayInfo = mgs.getGrayInfo(appGroup);
		String grayInfoStatus = "0";
		if (currentGrayInfo != null) {
			grayInfoStatus = currentGrayInfo.getReleaseStatus();
		}

		// Stopping is allowed only before gray data is updated, meaning status "0" or an already
		// stopped "9"; the released status "1" and every intermediate release status are refused
		// with "5".
		if ("1".equals(grayInfoStatus)) {
			map.put(RESULT, "5");
			map.put(MESSAGE,
					ResManager.loadKDString("灰度已结束，不能终止。", "DeployDataModel_4", BOS_MSERVICE_FORM));
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					ResManager.loadKDString("灰度已结束，不能终止。", "DeployDataModel_4", BOS_MSERVICE_FORM));
			return map;
		}

		if (!"0".equals(grayInfoStatus) && !"9".equals(grayInfoStatus)) {
			map.put(RESULT, "5");
			map.put(MESSAGE,
					ResManager.loadKDString("灰度数据已更新，不能终止灰度。", "DeployDataModel_5", BOS_MSERVICE_FORM));
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					ResManager.loadKDString("灰度数据已更新，不能终止灰度。", "DeployDataModel_5", BOS_MSERVICE_FORM));
			return map;
		}

		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
				"status:" + grayInfoStatus);

		GrayDeployMetadataWriter writer = new GrayDeployMetadataWriter(appGroup);
		try {
			MetaRebuilder mr = new MetaRebuilder(appGroup);
			List<BuildFormDesignMeta> metas = null;
			List<GrayAppInfo> appInfos = null;
			// The metadata cache is cleared only when the group's form table exists, so a group
			// whose tables are already gone can still be stopped.
			if (DB.exitsTable(DBRoute.meta, "T_META_FORM_" + appGroup)) {
				metas = mr.getAllRebuildFormDesignMeta(); // 获取所有的元数据
			}
			appInfos = mgs.getGrayAppInfo(this.getAppGroup());

			if (metas != null) {
				// 清metacache
				clearMetaCache("defaultGroup", metas);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"clear metaCache:" + metas.size());
			}
			if (appInfos != null) {
				clearAppCache("defaultGroup", appInfos);
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"clear appCache:" + appInfos.size());
			}

			// Gray metadata records are removed before the tables are dropped; if the drop fails
			// and is rethrown, the stored status stays unchanged and another stop attempt remains
			// allowed.
			mgs.removeGrayMeta(appGroup);
			try {
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"removeGrayMeta finish");
				writer.dropGrayTable();
				DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
						"dropGrayTable finish");
			} catch (Exception e) {
				// 租户参数开启忽略错误时，删除灰度表失败不中断终止灰度
				String tenantId = RequestContext.get().getTenantId();
				String ignoreError = SystemPropertyUtils.getProptyByTenant("deploy.stopgray.ignoreerror", tenantId);
				// Only an explicit true value of the tenant property suppresses the error; blank
				// or any other text rethrows it to the outer handler, which returns result "0".
				if (StringUtils.isBlank(ignoreError) || !Boolean.parseBoolean(ignoreError)) {
					throw e;
				}
			}

			// Status "9" marks the group as stopped; executeStopGray accepts that status again, so
			// a repeated stop is allowed.
			mgs.updateGrayInfoStatus(appGroup, "9");
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package,
					"update grayinfo status finish");
		} catch (Exception e) {
			map.put(RESULT, "0");
			String err = String.format("stop gray failed, error: %s", getErrorMsg(e));
			map.put(MESSAGE, err);
			DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, err);
			return map;
		}

		map.put(RESULT, "1");
		map.put(MESSAGE, "stop gray finish");
		DeployLog.info(deployParam.getTaskId(), deployParam.getFullVer(), DeployCategory.Package, "stop gray finish");

		return map;
	}

	private void deployJar(DeployAppInfo appInfo, DeployResult result) {
		try {
			// Jars are looked up in a hotswap folder beside the package's deploy file; for
			// example, /pkg/app.dm gives /pkg/hotswap.
			String dmFilePath = appInfo.getDeployInfo().getFileName();
			File file = new File(dmFilePath);
			File rootPath = file.getParentFile();
			// A bare file name has no parent folder, and this case is reported as an error in the
			// result.
			if (rootPath == null) {
				String msg = String.format(
						ResManager.loadKDString("部署文件%s没有根目录，无法执行Jar包更新。", "DeployDataModel_6", BOS_MSERVICE_FORM),
						dmFilePath);
				DeployLog.warn(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, msg);
				result.addError(msg);
				return;
			}
			Path jarPath = Paths.get(rootPath.getPath(), "hotswap");
			DeployLog.info(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar,
					String.format("jar path : %s begin ... ", jarPath));
			File path = jarPath.toFile();
			if (path.isDirectory()) {
				// Every entry of the folder is read as a jar; list returns null on an I/O problem,
				// and then nothing is saved or reset.
				String[] files = path.list();
				if (files != null) {
					List<Map<String, Object>> list = new ArrayList<>(files.length);
					for (String fileName : files) {
						// Each jar becomes one map holding the name, a description, its bytes, a
						// fixed app value and the package's isv, and all maps go to ExtJarApi.save
						// together.
						Map<String, Object> map = new HashMap<>(4);
						byte[] jarByte;
						try (InputStream inputStream = Files.newInputStream(new File(path + File.separator + fileName).toPath())) {
							jarByte = getJarData(inputStream);
						}
						map.put("name", fileName);
						map.put("desc", String.format(
								ResManager.loadKDString("部署%s", "DeployDataModel_8", BOS_MSERVICE_FORM), fileName));
						map.put("jar", jarByte);
						map.put("app", "mdl");
						map.put("isv", appInfo.getDeployInfo().getIsv());

						list.add(map);
						DeployLog.info(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar,
								String.format("read jar path : %s ,size: %s", fileName, jarByte.length));
					}
					// All jars are saved in one call, and the extension jar state is then reset
					// for the current account.
					ExtJarApi.save(list);
					ExtJarApi.reset(RequestContext.get().getAccountId());
				}
			} else {
				String msg = String.format("no jar path : %s ", jarPath);
				DeployLog.info(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, msg);
				result.addInfo(msg);
			}

		} catch (Throwable e) {
			// Any Throwable marks the package result as failed and is recorded in the result
			// instead of being rethrown.
			appInfo.getDeployInfo().setResult('0');
			String msg = DeployLog.getExceptionStackTraceMessage(e);
			DeployLog.error(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Jar, msg, e);
			result.addError(msg);
		}

	}

	/**
	 * Copies the stream into memory in 1 KB chunks; the caller opens and closes the stream.
	 */
	private byte[] getJarData(InputStream zipIn) throws IOException {
		byte[] buf = new byte[1024];
		int readLength;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((readLength = zipIn.read(buf, 0, 1024)) != -1) {
			bos.write(buf, 0, readLength);
		}
		bos.flush();
		bos.close();
		return bos.toByteArray();
	}

	private void deployDym(DeployAppInfo appInfo, DeployResult result) {
		String fullVer = appInfo.getDeployInfo().getFullVer();
		List<String> metaFileList = appInfo.getMetaFileList();
		// An app without metadata folders skips every metadata step, including rebuilding and the
		// multi-language marker.
		if (metaFileList.isEmpty()) {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, String.format(
					ResManager.loadKDString("应用 %s下无元数据文件，退出部署元数据.", "DeployDataModel_9", BOS_MSERVICE_FORM), appInfo.getName()));
			return;
		}
		List<String> rebuildMetaIds = new ArrayList<String>();
		Set<String> rebuildAppMetaIds = new HashSet<String>();
		Set<String> noRebuildEntityIds = new HashSet<>(10);
		List<DeployMetadata> deployMetaList = new ArrayList<DeployMetadata>();
		int i = 0;
		long start = new Date().getTime();
		Map<String, Long> map = new HashMap<>(1);
		boolean isFirstDeployMultiLang = false;
		// For a non-Chinese locale the stored versions of localized metadata are compared,
		// otherwise those of the base metadata; the map is keyed by metadata id.
		if (!StringUtils.isBlank(getLocaleId()) && !ZH_CN.equalsIgnoreCase(getLocaleId())) {
			map = MetadataDao.getMetaLVersion(appInfo.getName(), getLocaleId());
		} else {
			map = MetadataDao.getMetaVersion(appInfo.getName());
		}
		// Decided once per app before any file is deployed, so every file of this run follows the
		// same rebuild rule.
		isFirstDeployMultiLang = isFirstDeployMultiLang(appInfo);
		long end = new Date().getTime();
		long cost = end - start;
		DeployLog.info(appInfo.getPkgId(), fullVer,
				DeployCategory.Dym, String.format(
						ResManager.loadKDString("查询应用%1$s下元数据版本耗时:%2$s.", "DeployDataModel_10", BOS_MSERVICE_FORM),
						appInfo.getName(), cost));

		DeployParameter param = new DeployParameter();
		param.setAppGroup(this.getAppGroup());
		DeployLog.info(appInfo.getPkgId(), fullVer,
				DeployCategory.Dym, String.format(
						ResManager.loadKDString("开始部署dym, appgroup：%s.", "DeployDataModel_11", BOS_MSERVICE_FORM),
						this.getAppGroup()));
		MetaDeploy metaDeploy = new MetaDeploy(param);
		// Collects pairs of old and new form numbers whose number changed; these are used after
		// rebuilding to find menus that refer to them.
		List<String> numChangedList = new ArrayList<String>(10);
		for (String dymPath : metaFileList) {
			DeployLog.info(appInfo.getPkgId(), fullVer,
					DeployCategory.Dym, String.format("dym path : %s begin ... ", dymPath));
			File path = new File(dymPath);
			if (path.isDirectory()) {
				String[] files = path.list();
				for (String fileName : files) {
					if (appInfo.getResult() == 2) {
						appInfo.setResult(1);
					}
					String fullPath = (dymPath + File.separatorChar + fileName);
					try {
						byte[] contentBytes = readerDym(fullPath);
						String content = new String(contentBytes, "UTF-8");

						String msg = String.format("dym file : %s finish! ", fileName);

						// The file type is picked by the first match: a deploy service registered
						// for the file name wins, then suffixes are checked, and anything
						// unmatched is parsed as metadata XML.
						if (DeployServiceFactory.isExistService(fileName)) {
							deployMetadataFile(appInfo, fullVer, fileName, contentBytes);
						} else if (fileName.endsWith(".ks") || fileName.endsWith(".ts")) {
							metaDeploy.deployScript(content);
						} else if (fileName.endsWith(".card")) {
							// Card and schema files are skipped in gray mode.
							if (!isGray()) {
								metaDeploy.deployCard(content);
							}
						} else if (fileName.endsWith(".sch")) {
							if (!isGray()) {
								metaDeploy.deploySchema(content);
							}
						} else if (fileName.endsWith(".schdata")) {
							IScheduleDeployService service = (IScheduleDeployService) ServiceFactory
									.getService("IScheduleDeployService");
							Map<String, Object> params = new HashMap<String, Object>(4);
							params.put("path", appInfo.getName());
							params.put("filename", fileName);
							params.put("deployMode", "upgrade");
							service.deployXml(params, content);
						} else if (fileName.endsWith(".prt") || fileName.endsWith(".prtx")) {
							// print
							BosPrintBusinessService printBusinessService = ServiceFactory
									.getService(BosPrintBusinessService.class);
							PrintDeployFile printDeployFile = new PrintDeployFile();
							printDeployFile.setFileName(fileName);
							printDeployFile.setContent(content);
							List<PrintDeployFile> prtList = new ArrayList<PrintDeployFile>(1);
							prtList.add(printDeployFile);
							printBusinessService.deployPrintFile(prtList);
						} else if (fileName.endsWith(".cld") || fileName.endsWith(".cldx")) {
							// cloud部署
							metaDeploy.deployCloud(content);
						} else if (fileName.endsWith(".app") || fileName.endsWith(".appx")) {
							// app部署
							rebuildAppMetaIds.addAll(metaDeploy.deployAppMetadata(content));
						} else if (fileName.endsWith(".dynplug") || fileName.endsWith(".dynplugbind")) {
							// dynplug
							metaDeploy.deployDynPlugin(fileName, content);
						} else {
							// Metadata
							DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
							serializer.setColloctionIgnorePKValue(true);
							DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content,
									null);
							// A file whose version equals the stored version for its id is only
							// logged: stored 12 and file 12 skips it, while stored 11 with file
							// 12, or no stored row, deploys it.
							Long oldVer = map.get(deployNew.getId());
							if (oldVer != null && deployNew.getVersion() == oldVer.longValue()) {
								msg = String.format(ResManager.loadKDString("dym file : %s 元数据版本与数据中心一致，不重复执行 ",
										"DeployDataModel_12", BOS_MSERVICE_FORM), fileName);
							} else {
								DeployBeforeArgs beforeArgs = new DeployBeforeArgs(deployNew);
								IDeployMetaSubPlugin defDeployMetaSubPlugin = new DefDeployMetaSubPlugin();
								PluginProxy<IDeployMetaSubPlugin> pluginProxy = pluginProxyUtil.create(defDeployMetaSubPlugin,
										IDeployMetaSubPlugin.class);

								// The before hook can veto a file; a cancelled file is logged and
								// skipped without adding an info entry to the result.
								pluginProxy.callBefore(plugin -> {
									plugin.beforeDeploy(beforeArgs);
									return null;
								});

								if (beforeArgs.isCancel()) {
									// 元数据检查不通过，取消执行元数据部署
									DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, String.format(
											ResManager.loadKDString("元数据:%1$s检查不通过取消执行，原因：%2$s",
													"DeployDataModel_20", BOS_MSERVICE_FORM),
											fileName, beforeArgs.getMessage()));
									continue;
								}
								if (StringUtils.isNotBlank(beforeArgs.getMessage())) {
									DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, String.format(
											ResManager.loadKDString("%1$s元数据检查:%2$s", "DeployDataModel_21", BOS_MSERVICE_FORM),
											fileName, beforeArgs.getMessage()));
								}

								// Number changes are checked against the stored number before
								// deployMetadata overwrites it.
								addNumberChangeList(deployNew, numChangedList);
								String formId = metaDeploy.deployMetadata(deployNew);
								RefObject<DesignEntityMetaL> entityMetaLObj = new RefObject<>();
								// All forms are rebuilt on a first multi-language run or when
								// isRebuildMeta says so; otherwise localized entity metadata
								// defers the decision to the missing-language check after the
								// loop.
								if (isFirstDeployMultiLang || isRebuildMeta(deployNew)) {
									//要么首次进行多语部署，要么重建该元数据
									rebuildMetaIds.add(formId);
								} else if (tryGetSingleEntityLang(deployNew, entityMetaLObj)) {
									// 实体多语元数据暂不重建，稍后检查缺失的多语数据
									DesignEntityMetaL entityMetaL = entityMetaLObj.getValue();
									if (entityMetaL != null && StringUtils.isNotBlank(formId)) {
										noRebuildEntityIds.add(formId);
									}
								}
								// Only metadata that was actually deployed is kept, for gray
								// inherited-metadata copying and gray bookkeeping.
								deployMetaList.add(deployNew);
							}
						}
						DeployLog.info(appInfo.getPkgId(), fullVer,
								DeployCategory.Dym, msg);
						result.addInfo(msg);
					} catch (Throwable e) {
						// A failing file marks both the app and the package as failed, but the
						// loop continues with the next file.
						appInfo.setResult(0);
						appInfo.getDeployInfo().setResult('0');
						String msg = "deploy error dym file :" + fileName + DeployLog.getExceptionStackTraceMessage(e);
						DeployLog.error(appInfo.getPkgId(), fullVer,
								DeployCategory.Dym, msg, e);
						result.addError(msg);
					}
				}
			}
			// Progress counts folders, not files: with 3 folders, progress after the first is 1/3
			// = 0.3333333333 at scale 10.
			i++;
			appInfo.setMetaProgVal(
					new BigDecimal(i).divide(new BigDecimal(metaFileList.size()), 10, RoundingMode.HALF_EVEN));
			setProgress(appInfo.getDeployInfo().getProgVal());
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					String.format("dym path : %s finish! ", dymPath));
		}
		// In gray mode the inherited app and form metadata are copied into the group and the gray
		// records are saved, all before any rebuild.
		if (isGray()) {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					"gray deploy dym super meta...");
			deploySuperAppMetas(rebuildAppMetaIds);
			deploySuperMetas(deployMetaList);
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
					String.format("appgroup:%s gray deploy dym super meta finish!", this.getAppGroup()));
			saveGrayMetaInfo(appInfo, deployMetaList, result);
		}

		// 缺少当前语言主实体信息的表单仍需重建
		if (!noRebuildEntityIds.isEmpty()) {
			// Forms whose entity has no main-entity row in the current locale are added back to
			// the rebuild list.
			List<String> formpks = check(noRebuildEntityIds, this.getLocaleId());
			if (formpks != null && !formpks.isEmpty()) {
				rebuildMetaIds.addAll(formpks);
			}
		}

		// Rebuild runs even when both lists are empty; it then only logs a successful result.
		rebuildMetas(appInfo, result, fullVer, rebuildMetaIds, rebuildAppMetaIds);

		// The marker is written only after rebuilding; from then on isFirstDeployMultiLang returns
		// false for this app unless the force property is set.
		if (isFirstDeployMultiLang) {
			writeFirstDeployMultiLang(appInfo);
		}

		// The menus are queried only when some number changed.
		if (!numChangedList.isEmpty()) {
			recordAfterRebuildApp(numChangedList);
		}
	}

	/**
	 * 查找缺少指定语言主实体信息的表单。
	 *
	 * @param formFids 表单id
	 * @param localeId 语言
	 * @return 缺少多语信息的表单id，出错时为空列表
	 */
	private List<String> check(Set<String> formFids, String localeId) {
		// Runs in its own new transaction; blank input or any query error yields an empty list, so
		// a failure here only means fewer forms are rebuilt.
		try (TXHandle handle = TX.requiresNew()) {
			if (formFids == null || formFids.isEmpty() || StringUtils.isBlank(localeId)) {
				return Collections.emptyList();
			}
			return loadMissingFormFids(formFids, localeId);
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	private List<String> loadMissingFormFids(Set<String> formFids, String localeId) {
		// 查询在t_meta_mainentityinfo_l中没有对应语言记录的表单
		final SqlBuilder sqlBuilder = new SqlBuilder();
		// The left join keeps forms whose entity number has no row for the locale; "m.fid is null"
		// selects exactly those, limited to the given form ids.
		sqlBuilder.append("select f.fid as formfid").append(" from t_meta_formdesign f")
				.append(" inner join t_meta_entitydesign e on f.fentityid = e.fid")
				.append(" left join t_meta_mainentityinfo_l m on m.fid = e.fnumber and m.flocaleid = ?",
						new Object[] { localeId })
				.append(" where m.fid is null and ").appendIn("f.fid", formFids.toArray());
		return DB.query(DBRoute.meta, sqlBuilder, rs -> {
			List<String> missing = new ArrayList<>(formFids.size());
			while (rs.next()) {
				missing.add(rs.getString("formfid"));
			}
			return missing;
		});
	}

	private boolean getForceRebuildMultiLang() {
		// Read from the JVM system property once per instance; any value other than true, ignoring
		// case, counts as false.
		if (forceRebuildMultiLang == null) {
			forceRebuildMultiLang = Boolean
					.parseBoolean(System.getProperty("kd.deploy.force_rebuild_multi_lang", "false"));
		}
		return forceRebuildMultiLang;
	}

	private void saveGrayMetaInfo(DeployAppInfo appInfo, List<DeployMetadata> deployMetaList, DeployResult result) {
		// Makes two passes over the deployed metadata: the first maps ids to names from localized
		// non-entity metas, and the second builds one gray record per non-entity design meta.
		MetaGrayService mgs = new MetaGrayService();
		List<MetaGrayInfo> grayInfoList = new ArrayList<MetaGrayInfo>();
		Set<String> ids = new HashSet<String>(deployMetaList.size());
		Set<String> numbers = new HashSet<String>(deployMetaList.size());
		Map<String, String> metaNames = new HashMap<String, String>();
		for (DeployMetadata deployNew : deployMetaList) {
			for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
				if (!(designMeta instanceof DesignMetaL)) {
					continue;
				}
				if (designMeta instanceof DesignEntityMetaL) {
					continue;
				}
				metaNames.put(designMeta.getId(), ((DesignMetaL) designMeta).getName());
			}
		}
		for (DeployMetadata deployNew : deployMetaList) {
			for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
				if (!(designMeta instanceof DesignMeta)) {
					continue;
				}
				if (designMeta instanceof DesignEntityMeta) {
					continue;
				}
				// 避免重复添加
				if (ids.contains(designMeta.getId())) {
					result.addWarn(String.format(" Duplicate metadata Id:%s", designMeta.getId()));
					continue;
				} else {
					ids.add(designMeta.getId());
				}
				// Duplicates by id or by number are warned about and skipped, so the first
				// occurrence wins; an id duplicate is rejected before its number is reserved.
				if (numbers.contains(designMeta.getNumber())) {
					result.addWarn(String.format(" Duplicate metadata number:%s", designMeta.getNumber()));
					continue;
				} else {
					numbers.add(designMeta.getNumber());
				}
				MetaGrayInfo grayInfo = new MetaGrayInfo();
				grayInfo.setId(designMeta.getId());
				String number = designMeta.getNumber();
				String modelType = ((DesignMeta) designMeta).getModelType();
				// Convert rules are recorded under their id instead of their number.
				if (modelType.equals("ConvertRuleModel")) {
					number = designMeta.getId();
				}
				grayInfo.setNumber(number);
				String metaName = metaNames.get(designMeta.getId());
				// A blank name is stored as a single space.
				if (StringUtils.isBlank(metaName)) {
					metaName = " ";
				}
				grayInfo.setName(metaName);
				grayInfo.setModelType(((DesignMeta) designMeta).getModelType());
				grayInfo.setAppId(appInfo.getName());
				grayInfo.setAppGroup(this.getAppGroup());
				grayInfoList.add(grayInfo);
			}
		}
		mgs.saveMetaGrayInfo(grayInfoList);
		GrayInfo grayInfo = new GrayInfo();
		grayInfo.setAppGroup(this.getAppGroup());
		grayInfo.setVer(appInfo.getDeployInfo().getFullVer());
		grayInfo.setCreateTime(appInfo.getDeployInfo().getExecTime());
		// The group's gray info starts at release status "0", where executeReleaseGray begins and
		// executeStopGray is allowed.
		grayInfo.setReleaseStatus("0");
		mgs.saveGrayInfo(grayInfo);
	}

	private void deployXml(DeployAppInfo appInfo, DeployResult result, Set<String> existSqlFile) {
		List<String> xmlFileList = appInfo.getXmlFileList();
		String fullVer = appInfo.getDeployInfo().getFullVer();
		int i = 0;
		for (String xmlDataPath : xmlFileList) {
			// success and xmlFileNames belong to this folder, so a failure or a file of an earlier
			// folder does not carry over to the next one.
			boolean success = true;
			List<String> xmlFileNames = new ArrayList<>();
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
					String.format("xml path : %s begin ... ", xmlDataPath));
			File path = new File(xmlDataPath);
			if (path.isDirectory()) {
				String[] files = path.list();
				for (String fileName : files) {
					// Files already recorded as executed for this app are skipped by name.
					if (existSqlFile.contains(fileName)) {
						String msg = String.format(ResManager.loadKDString("xml:%s已执行，不再重复执行！", "DeployDataModel_13",
								BOS_MSERVICE_FORM), fileName);
						result.addInfo(msg);
						DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg);
						continue;
					}
					if (appInfo.getResult() == 2) {
						appInfo.setResult(1);
					}
					DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
							String.format("begin deploy xml file : %s", fileName));
					String fullPath = (xmlDataPath + File.separatorChar + fileName);
					// Each file is inserted as preset data; a failure marks the package failed,
					// but later files still run.
					try (InputStream inputStream = new FileInputStream(fullPath)) {
						PreInsDataScriptWriter wr = new PreInsDataScriptWriter();
						wr.insertPreInsData(inputStream);
						String msg = String.format("xml file : %s finish! ", fileName);
						DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg);
						result.addInfo(msg);
						xmlFileNames.add(fileName);
					} catch (Exception e) {
						success = false;
						appInfo.getDeployInfo().setResult('0');
						String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
						DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg, e);
						result.addError(msg);
					}
				}
			}
			i++;
			appInfo.setXmlProgVal(
					new BigDecimal(i).divide(new BigDecimal(xmlFileList.size()), 10, RoundingMode.HALF_EVEN));
			setProgress(appInfo.getDeployInfo().getProgVal());
			// Execution records are written only while no file of this folder has failed, so after a
			// failure its successful files are not recorded and are not skipped next time.
			if (success) {
				for (String filename : xmlFileNames) {
					DeployScriptInfo scriptInfo = new DeployScriptInfo();
					// Each record gets a new global id along with the app, entry, version, file
					// name and execution time.
					scriptInfo.setId(DB.genGlobalLongId());
					scriptInfo.setAppId(appInfo.getName());
					scriptInfo.setEntryId(appInfo.getId());
					scriptInfo.setVer(appInfo.getVer());
					scriptInfo.setFileName(filename);
					scriptInfo.setExecTime(new Date());
					DeployPackageInfo.saveDeployInfo(scriptInfo, scriptInfo.getClass());
				}
				DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
						String.format("xml path : %s finish! ", xmlDataPath));
			} else {
				appInfo.setResult(0);
				DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
						String.format("xml path : %s finish! ", xmlDataPath));
			}
		}

	}

	/**
	 * Reads a whole file into memory in 4 KB chunks; the bytes go to registered deploy services
	 * and the UTF-8 text to the other handlers.
	 */
	private byte[] readerDym(String fileName) throws IOException {
		try (InputStream inputStream = new FileInputStream(fileName)) {
			try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
				byte[] data = new byte[4096];
				int count = -1;
				while ((count = inputStream.read(data, 0, 4096)) != -1)
					outStream.write(data, 0, count);
				data = null;// 释放data，便于gc回收
				byte[] content = outStream.toByteArray();
				outStream.close();
				inputStream.close();
				return content;
			}
		}
	}

	private void rebuildMetas(DeployAppInfo appInfo, DeployResult result, String fullVer, List<String> rebuildMetaIds,
			Set<String> rebuildAppMetaIds) {
		MetadataServiceImpl metaImpl = new MetadataServiceImpl();
		metaImpl.setAppGroup(this.getAppGroup());
		Map<String, Object> rebuildResult = new ConcurrentHashMap<>();
		// Gray mode rebuilds forms and apps separately, and each failure becomes a "failed" list
		// under the app name instead of stopping; otherwise a single call rebuilds both and
		// returns its own per-app result map.
		if (isGray()) {
			DeployLog.info(appInfo.getPkgId(), fullVer,
					DeployCategory.Dym, "gray deploy rebuild meta...");
			Map<String, Object> appResult = (Map<String, Object>) rebuildResult.get(appInfo.getName());
			if (appResult == null) {
				appResult = new HashMap<String, Object>();
				rebuildResult.put(appInfo.getName(), appResult);
			}
			if (!rebuildMetaIds.isEmpty()) {
				try {
					Map<String, Object> map = metaImpl.rebuildRunTimeFormMetas(rebuildMetaIds);
					mergeRebuildResult(appResult, map);
				} catch (Exception e) {
					List<String> failedResult = new ArrayList<String>();
					failedResult.add(String.format(
							ResManager.loadKDString("重建元数据失败！taskId %1$s bos-mservice-form %2$s ERR:%3$s",
									"DeployDataModel_14", BOS_MSERVICE_FORM),
							appInfo.getPkgId(), appInfo.getName(), getErrorMsg(e)));
					appResult.put(FAILED, failedResult);
				}
			}
			if (!rebuildAppMetaIds.isEmpty()) {
				try {
					Map<String, Object> map = metaImpl.rebuildRunTimeAppMetas(rebuildAppMetaIds);
					mergeRebuildResult(appResult, map);
				} catch (Exception e) {
					List<String> failedResult = new ArrayList<String>();
					failedResult.add(String.format(ResManager.loadKDString("构建应用包【%1$s】表单元数据失败：%2$s",
							"DeployDataModel_15", BOS_MSERVICE_FORM), appInfo.getName(), getErrorMsg(e)));
					mergeRebuildResult(appResult, Collections.singletonMap(FAILED, failedResult));
				}
			}
		} else if (rebuildMetaIds.size() > 0 || rebuildAppMetaIds.size() > 0) {
			// 重建元数据
			rebuildResult = metaImpl.rebuildRunTimeMetas(appInfo.getName(), rebuildAppMetaIds, rebuildMetaIds);
		}
		// User app caches are cleared whenever anything was scheduled for rebuild, whether or not
		// the rebuild succeeded.
		if (!rebuildMetaIds.isEmpty() || !rebuildAppMetaIds.isEmpty()) {
			// 清用户应用缓存
			PermissionServiceHelper.clearAllUserAppCache();
		}
		// Any app entry with a non-empty failed list marks the whole rebuild as failed.
		boolean rebuildSuccess = true;
		for (Map.Entry<String, Object> entry : rebuildResult.entrySet()) {
			Map<String, Object> appResult = (Map<String, Object>) entry.getValue();
			if (appResult.get(FAILED) != null) {
				if (((List<String>) appResult.get(FAILED)).size() > 0) {
					rebuildSuccess = false;
				}
			}
		}
		String rebuildMsg = String.format(ResManager.loadKDString(
				"本次重建元数据%1$s, 应用：%2$s, appgroup:%3$s, 重建结果：%4$s", "DeployDataModel_17", BOS_MSERVICE_FORM),
				rebuildSuccess ? ResManager.loadKDString("成功", "DeployDataModel_18", BOS_MSERVICE_FORM)
						: ResManager.loadKDString("失败", "DeployDataModel_19", BOS_MSERVICE_FORM),
				appInfo.getName(), this.getAppGroup(), JSON.toJSONString(rebuildResult, true));
		if (!rebuildSuccess) {
			// DeployParamUtil.rebuildFailErrorLevel decides whether a failed rebuild is added to
			// the result as an error or only as a warning.
			if (DeployParamUtil.rebuildFailErrorLevel) {
				result.addError(rebuildMsg);
				DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Dym, rebuildMsg,
						new KDException("rebuild fail"));
			} else {
				// 日志级别为warn
				result.addWarn(rebuildMsg);
				DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Dym, rebuildMsg);
			}
		} else {
			DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, rebuildMsg);
		}
	}

	/**
	 * Appends each key's messages into lists; for example, {failed:[a]} merged with {failed:[b],
	 * success:x} gives {failed:[a, b], success:[x]}.
	 */
	private void mergeRebuildResult(Map<String, Object> appResult, Map<String, Object> map) {
		for (Map.Entry<String, Object> ret : map.entrySet()) {
			List<Object> msgList = (List<Object>) appResult.get(ret.getKey());
			if (msgList == null) {
				msgList = new ArrayList<>();
				appResult.put(ret.getKey(), msgList);
			}

			Object srcMsgList = map.get(ret.getKey());
			if (srcMsgList instanceof List) {
				msgList.addAll((List) srcMsgList);
			} else {
				msgList.add(srcMsgList);
			}
		}
	}

	/**
	 * Only app ids missing from the gray group are copied, into both the app table and its
	 * localized table.
	 */
	private void deploySuperAppMetas(Set<String> rebuildAppMetaIds) {
		AppDesignMetaReader admr = new AppDesignMetaReader();
		admr.setAppGroup(this.getAppGroup());
		Set<String> ids = admr.getExistAppMetas(rebuildAppMetaIds);
		Set<String> superAppMetas = new HashSet<>(16);
		superAppMetas.addAll(rebuildAppMetaIds);
		superAppMetas.removeAll(ids);

		DeployParameter param = new DeployParameter();
		param.setAppGroup(this.getAppGroup());
		MetaDeploy metaDeploy = new MetaDeploy(param);
		metaDeploy.deploySuperMetas("T_META_BIZAPP", superAppMetas.toArray());
		metaDeploy.deploySuperMetas("T_META_BIZAPP_L", superAppMetas.toArray());
	}

	private void deploySuperMetas(List<DeployMetadata> deployMetaList) {
		// Inherited metadata ids are grouped by the design meta's class, because each class maps
		// to its own table through its ORM alias.
		Map<Class<?>, Set<String>> classIds = new HashMap<Class<?>, Set<String>>();
		for (DeployMetadata deployNew : deployMetaList) {
			for (AbstractDesignMeta abstractDesignMeta : deployNew.getDesignMetas()) {
				if (!(abstractDesignMeta instanceof DesignMeta)) {
					continue;
				}
				DesignMeta designMeta = (DesignMeta) abstractDesignMeta;
				Set<String> ids = classIds.get(designMeta.getClass());
				if (ids == null) {
					ids = new HashSet<String>();
					classIds.put(designMeta.getClass(), ids);
				}
				String inheritPath = designMeta.getInheritPath();
				if (StringUtils.isNotBlank(inheritPath)) {
					// The inherit path is a comma list; for example, "A, B" adds A and B after
					// trimming.
					String superMetas[] = inheritPath.split(",");
					for (String meta : superMetas) {
						ids.add(meta.trim());
					}
				}
			}
		}
		DeployParameter param = new DeployParameter();
		param.setAppGroup(this.getAppGroup());
		MetaDeploy metaDeploy = new MetaDeploy(param);
		for (Map.Entry<Class<?>, Set<String>> entry : classIds.entrySet()) {
			String tableName = OrmUtils.getDataEntityType(entry.getKey()).getAlias();
			metaDeploy.deploySuperMetas(tableName, entry.getValue().toArray());
		}

	}

	/**
	 * Builds a rebuilder for the given group and clears cached form metadata for the listed forms.
	 */
	private void clearMetaCache(String appGroup, List<BuildFormDesignMeta> metas) {
		MetaRebuilder mr = new MetaRebuilder(appGroup);
		mr.clearCache(metas);
	}

	/**
	 * Clears the caches of each gray app number that resolves to an id, then the app table cache,
	 * the app metadata caches of the given group and the default group, and finally the portal app
	 * caches.
	 */
	private void clearAppCache(String appGroup, List<GrayAppInfo> appInfos) {
		AppDesignMetaReader appMetaReader = new AppDesignMetaReader();
		appMetaReader.setAppGroup(appGroup);
		for (GrayAppInfo grayAppInfo : appInfos) {
			String appNumber = grayAppInfo.getAppId();
			String appId = appMetaReader.getAppIdByNumber(appNumber);
			if (StringUtils.isNotBlank(appId)) {
				appMetaReader.removeAppNumberAndIdCache(appId, appNumber);
				MetaCacheUtils.removeAppmetaDistributeCache(appNumber);
				MetaCacheUtils.removeAppmetaDistributeCache(appGroup, appNumber);
			}
		}
		DataEntityCacheManager appCacheManager = new DataEntityCacheManager("t_meta_bizapp");
		appCacheManager.removeByDt();
		// 清空指定分组的应用元数据缓存
		MetaRebuilder mr = new MetaRebuilder(appGroup);
		mr.cleanAllAppMetadataCache();
		// 清空默认分组的应用元数据缓存
		mr = new MetaRebuilder("defaultGroup");
		mr.cleanAllAppMetadataCache();
		MetadataDao.cleanAllPortalAppCache();
	}

	private void clearPermCache() {
		PermissionServiceHelper.clearAllCache();
	}

	/**
	 * The task id becomes the record id and the group becomes its name; for example, "5.0.3" gives
	 * ver "5.0" and iteration "3", while "5.0" gives iteration "0", and a blank fullVer leaves
	 * both unset.
	 */
	private DeployInfo createDeployInfo(DeployParam deployParam) {
		DeployInfo deployInfo = new DeployInfo();
		deployInfo.setId(deployParam.getTaskId());
		deployInfo.setName(deployParam.getAppGroup());
		deployInfo.setExecTime(new Date());

		String fullVer = deployParam.getFullVer();
		if (StringUtils.isNotBlank(fullVer)) {
			String[] verStrs = deployParam.getFullVer().split("\\.");
			if (verStrs.length > 2) {
				deployInfo.setIteration(verStrs[2]);
			} else {
				deployInfo.setIteration("0");
			}
			String ver = String.format("%s.%s", verStrs[0], verStrs[1]);
			deployInfo.setVer(ver);
		}
		deployInfo.setIsv(deployParam.getIsv());
		return deployInfo;
	}

	/**
	 * True only for a non-Chinese locale where the force property is set or the app has no stored
	 * "true" marker; an error while reading is logged and returns false.
	 */
	private boolean isFirstDeployMultiLang(DeployAppInfo appInfo) {
		if (StringUtils.isBlank(getLocaleId()) || ZH_CN.equals(getLocaleId())) {
			return false;
		}
		boolean forceRebuildMultiLang = getForceRebuildMultiLang();
		if (forceRebuildMultiLang) {
			return true;
		}
		String appNumber = appInfo.getName();
		final Object[] params = new Object[] { "kd_deploymultilangresource_" + appNumber, appNumber };
		try {
			// The answer is cached per thread under an app-specific key, and
			// writeFirstDeployMultiLang removes that entry after storing the marker.
			return ThreadCache.get("kd.bos.deploy.first_deploy_multi_lang_" + appNumber, () -> {
				return DB.query(DBRoute.base,
						"select fvalue from t_svc_customparam where fnumber = ? and fkey = ? ", params,
						rs -> {
							if (rs.next()) {
								String val = rs.getString(1);
								// A stored "true" means the marker exists, so this is not a first
								// deployment; no row or any other value counts as first.
								if ("true".equals(val)) {
									return false;
								}
							}
							return true;
						});
			});
		} catch (Exception e) {
			DeployLog.error(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Dym,
					"t_svc_customparam load kd_deploymultilangresource error, key:" + appNumber, e);
		}
		return false;
	}

	/**
	 * Replaces the marker row with a delete followed by an insert, so repeated runs leave one row
	 * with value "true" for the app.
	 */
	private void writeFirstDeployMultiLang(DeployAppInfo appInfo) {
		String appNumber = appInfo.getName();
		if (StringUtils.isBlank(appNumber)) {
			return;
		}
		final Object[] params = new Object[] { DB.genGlobalLongId(), "kd_deploymultilangresource_" + appNumber,
				appNumber, "true", 2327598852943267840L, "1", "1" };
		try {
			DB.execute(DBRoute.base, "delete from T_SVC_CUSTOMPARAM where FNUMBER = ? and FKEY = ? ",
					new Object[] { params[1], appNumber });
			DB.execute(DBRoute.base,
					"insert into T_SVC_CUSTOMPARAM(FID,FNUMBER,FKEY,FVALUE,FGROUPID,FSTATUS,FENABLE) values (?,?,?,?,?,?,?)",
					params);
		} catch (Exception e) {
			DeployLog.error(appInfo.getPkgId(), appInfo.getDeployInfo().getFullVer(), DeployCategory.Dym,
					"t_svc_customparam insert kd_deploymultilangresource error, key:" + appNumber, e);
		}
		// The thread cache entry is removed even if the insert failed.
		ThreadCache.remove("kd.bos.deploy.first_deploy_multi_lang_" + appNumber);
	}

	/**
	 * Base-language deployments always rebuild; in another locale, metadata that carries localized
	 * form or entity parts is not rebuilt by this rule.
	 */
	private boolean isRebuildMeta(DeployMetadata deployNew) {

		if (StringUtils.isBlank(getLocaleId()) || ZH_CN.equals(getLocaleId())) {
			return true;
		}

		if (isFormOrEntityLang(deployNew)) {
			return false;
		}

		return true;
	}

	/**
	 * True as soon as any design meta is a localized form or entity meta.
	 */
	private boolean isFormOrEntityLang(DeployMetadata deployNew) {
		for (AbstractDesignMeta designMeta : deployNew.getDesignMetas()) {
			if (designMeta instanceof DesignFormMetaL || designMeta instanceof DesignEntityMetaL) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the ref to the first localized entity meta found; when none exists the ref is left
	 * untouched.
	 */
	private boolean tryGetSingleEntityLang(DeployMetadata deployMetadata, RefObject<DesignEntityMetaL> ref) {
		for (AbstractDesignMeta designMeta : deployMetadata.getDesignMetas()) {
			if (designMeta instanceof DesignEntityMetaL) {
				ref.setValue((DesignEntityMetaL) designMeta);
				return true;
			}
		}
		return false;
	}

	/**
	 * Gray mode is decided only by whether the app group is non-blank.
	 */
	private boolean isGray() {
		return StringUtils.isNotBlank(this.getAppGroup());
	}

	/**
	 * Returns the full stack trace as text for logs and result messages; the IOException catch
	 * exists only because StringWriter.close declares it.
	 */
	private String getErrorMsg(Exception e) {
		try {
			try (StringWriter sw = new StringWriter()) {
				try (PrintWriter writer = new PrintWriter(sw)) {
					e.printStackTrace(writer);
					writer.flush();
					return sw.toString();
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The stored number is looked up once by metadata id; each non-entity design meta with a
	 * different non-blank number, compared ignoring case, adds the pair old then new. For example,
	 * bd_a to BD_A adds nothing, while bd_a to bd_b adds both.
	 */
	private void addNumberChangeList(DeployMetadata deployNew, List<String> numChangedList) {
		String oldNumber = MetadataDao.getNumberById(deployNew.getId());
		for (AbstractDesignMeta abstractDesignMeta : deployNew.getDesignMetas()) {
			if (!(abstractDesignMeta instanceof DesignMeta)) {
				continue;
			}
			if (abstractDesignMeta instanceof DesignEntityMeta) {
				continue;
			}
			String newNumber = abstractDesignMeta.getNumber();
			// 编码变化，记录
			if (StringUtils.isNotBlank(oldNumber) && StringUtils.isNotBlank(newNumber)
					&& (!newNumber.equalsIgnoreCase(oldNumber))) {
				numChangedList.add(oldNumber);
				numChangedList.add(newNumber);
			}

		}

	}

	/**
	 * Finds the apps whose runtime menus point at any old or new number and registers them with
	 * DeployPackageApp for handling after rebuild.
	 */
	private void recordAfterRebuildApp(List<String> numChangedList) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select FId, FAppId, FFormId from T_META_MENURUNTIME where", new Object[0]).appendIn("FFormId",
				numChangedList.toArray());
		ResultSetHandler<Set<String>> action = new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws Exception {
				Set<String> appIds = new HashSet<String>(10);
				while (rs.next()) {
					String appId = rs.getString("FAppId");
					appIds.add(appId);
				}
				return appIds;
			}
		};
		Set<String> appIds = DB.query(DBRoute.meta, sql, action);
		if (!appIds.isEmpty()) {
			DeployPackageApp.addAfterRebuildApps(appIds);
		}
	}

	/**
	 * A missing service returns silently. A failed result marks both the app and the package
	 * failed, and error level "error" also throws; that exception reaches the per-file catch in
	 * deployDym, which records it and moves on to the next file.
	 */
	private void deployMetadataFile(DeployAppInfo appInfo, String fullVer, String fileName, byte[] contentByte) {
		IMetadataDeployService metadataDeployService = DeployServiceFactory.getService(fileName);
		if (metadataDeployService == null) {
			return;
		}
		MetadataDeployFile deployFile = new MetadataDeployFile();
		deployFile.setContentBytes(contentByte);
		deployFile.setFileName(fileName);
		deployFile.setAppGroup(this.getAppGroup());
		List<MetadataDeployFile> deployFileList = new ArrayList<>(1);
		deployFileList.add(deployFile);
		MetadataDeployResult metaDeployResult = metadataDeployService.deploy(deployFileList);

		if (metaDeployResult != null && !metaDeployResult.isSuccess()) {
			String comDeployMsg = String.format(
					ResManager.loadKDString("文件:%1$s部署失败，原因：%2$s, 日志：%3$s", "DeployDataModel_22", BOS_MSERVICE_FORM),
					fileName, metaDeployResult.getErrorInfo(), metaDeployResult.getLog());
			DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Dym, comDeployMsg,
					new KDException(BosErrorCode.bOS, comDeployMsg));
			appInfo.getDeployInfo().setResult('0');
			appInfo.setResult(0);
			if (ERROR.equals(metaDeployResult.getEl())) {
				// 错误级别为error时中断部署
				throw new KDException(BosErrorCode.bOS, comDeployMsg);
			}
		}
	}

	/**
	 * Each call builds a new instance for the group, and subclasses can override these factories.
	 */
	protected MetaRebuilder getMetaRebuilder(String appGroup) {
		return new MetaRebuilder(appGroup);
	}

	protected GrayDeployMetadataWriter getGrayDeployMetadataWriter(String appGroup) {
		return new GrayDeployMetadataWriter(appGroup);
	}

	protected MetaGrayService getMetaGrayService() {
		return new MetaGrayService();
	}
}
