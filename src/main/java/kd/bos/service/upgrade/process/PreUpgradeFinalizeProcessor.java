/*
 * Finishes a pre-upgrade in two steps that must run in this order. First it rebuilds all metadata
 * whose versions differ and stores the result as a deploy-package record. Rebuild failures count
 * as fatal only when they hit pages of platform applications: those are apps that belong to one of
 * the clouds listed in bosCloud, or that are listed in bampMoveAppList. Such failures are added as
 * errors to the shared context result, and the later save step reads that result to derive the
 * final package status.
 */
package kd.bos.service.upgrade.process;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.instance.Instance;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.DeployPackageType;
import kd.bos.service.upgrade.after.DeployPackageServiceImpl;
import kd.bos.service.upgrade.after.RebuildMetaType;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * @Description 预升级最终处理
 */
class PreUpgradeFinalizeProcessor {

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    private static final String FAILED = "failed";

    /**
     * Read once at class load with no change listener; it decides whether the whole rebuild result
     * is also logged as one entry.
     */
    private static boolean isSplit = Boolean.parseBoolean(System.getProperty("deploy.after.rebuild.split", "true"));

    /**
     * When true, platform rebuild failures no longer mark the package as failed; the listener
     * below reloads it from the system property.
     */
    private static boolean ignoreUpgradeRebuildCosmicError =
            Boolean.parseBoolean(System.getProperty("ignore.upgrade.rebuild.cosmic.error", "false"));

    private static final String IGNORE_UPGRADE_REBUILD_COSMIC_ERROR = "ignore.upgrade.rebuild.cosmic.error";

    static {
        ConfigurationUtil.observeChange(IGNORE_UPGRADE_REBUILD_COSMIC_ERROR, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                ignoreUpgradeRebuildCosmicError =
                        Boolean.parseBoolean(System.getProperty(IGNORE_UPGRADE_REBUILD_COSMIC_ERROR, "false"));
            }
        });
    }

    private final UpgradeContext context;

    public PreUpgradeFinalizeProcessor(UpgradeContext context) {
        this.context = context;
    }

    /**
     * The rebuild runs first because it may add errors to the context result that saveDeployInfo
     * inspects; if the rebuild throws, the save step is skipped.
     */
    public void execute() {
        // 重建所有元数据
        rebuildAllMetas();
        // 更新部署包
        saveDeployInfo();
    }

    // 重建所有元数据
    private void rebuildAllMetas() {
        // With no deploy parameters, nothing is rebuilt and no package record is written.
        DeployParam deployParam = this.context.getParam();
        if (deployParam == null) {
            return;
        }
        DeployPackageParam dpParam = new DeployPackageParam(deployParam.getTaskId(), deployParam.getFullVer(),
                deployParam.getIsv(), deployParam.getPkName());
        dpParam.setType(DeployPackageType.After.getValue());
        dpParam.setAppGroup(deployParam.getAppGroup());
        dpParam.setAllAppGray(deployParam.isAllAppGray());
        try {
            DeployState deployState = this.context.getDeployState();
            String instanceId = Instance.getInstanceId();
            // Records which instance ran the finalize step on the shared deploy state.
            deployState.setDeployInstanceId(instanceId);
            // Gives the upgrade type name, or an empty string when the strategy or its type is
            // missing; it is used only in the log line.
            String strategy = deployParam.getUpgradeStrategy() != null
                    && deployParam.getUpgradeStrategy().getUpgradeType() != null
                    ? deployParam.getUpgradeStrategy().getUpgradeType().name()
                    : "";

            DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
                    String.format("preUpgrade finalize in instance: %s begin exec.strategy:%s", instanceId, strategy));
            long start = System.currentTimeMillis();

            DeployPackageServiceImpl deployPackageService =
                    new DeployPackageServiceImpl(deployParam.getUpgradeStrategy());
            // The result map is read for a boolean "status" and for a "failed" list of
            // BuildResult.
            Map<String, Object> rebuildResult = deployPackageService.rebuildAllDiffVer(dpParam, context.getDeployState());
            String rebuildMsg = JSON.toJSONString(rebuildResult, true);
            // 未开启拆分输出时，记录完整的元数据重建结果
            if (!PreUpgradeFinalizeProcessor.isSplit) {
                DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, rebuildMsg);
            }

            // 1 means success and 0 means failure. It drops to 0 only when status is false, the
            // ignore flag is off, and at least one platform page failed; failures in other apps
            // still give 1.
            int result = 1;
            if (rebuildResult.get("status") != null && !(boolean) rebuildResult.get("status")) {
                if (!ignoreUpgradeRebuildCosmicError) {
                    List<String> cosmicRebuildError =
                            getCosmicRebuildError(rebuildResult, deployParam.getUpgradeStrategy());
                    if (!cosmicRebuildError.isEmpty()) {
                        result = 0;
                        String msg = String.format(ResManager.loadKDString("存在平台的元数据重建失败，请查看日志",
                                "PreUpgradeFinalizeProcessor_3", BOS_MSERVICE_FORM));
                        String message = String.format(
                                String.format(ResManager.loadKDString("平台的元数据定义，属于云：%1$s 或者属于应用：%2$s",
                                        "PreUpgradeFinalizeProcessor_4", BOS_MSERVICE_FORM), bosCloud.values(),
                                        bampMoveAppList.values()));
                        String error = String.format(String.format(
                                ResManager.loadKDString("重建失败的平台元数据编码：%s，请修复后再次升级",
                                        "PreUpgradeFinalizeProcessor_5", BOS_MSERVICE_FORM), cosmicRebuildError));
                        // Only the short message reaches the context errors; the cloud and app
                        // lists and the failing form numbers go to the deploy log only.
                        context.getResult().addError(msg);

                        DeployLog.error(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, msg,
                                new RuntimeException("rebuild meta fail"));
                        DeployLog.error(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, message,
                                new RuntimeException("rebuild meta fail"));
                        DeployLog.error(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym, error,
                                new RuntimeException("rebuild meta fail"));
                    } else {
                        printSuccessInfo(dpParam);
                    }
                } else {
                    printSuccessInfo(dpParam);
                }
            } else {
                printSuccessInfo(dpParam);
            }
            long saveStart = System.currentTimeMillis();
            // Saved on every path without an exception, so a failed rebuild is still stored, with
            // result 0 and the full rebuild message.
            saveResult(dpParam, result, rebuildMsg);
            long saveEnd = System.currentTimeMillis();

            long end = System.currentTimeMillis();
            DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
                    String.format(ResManager.loadKDString("preUpgrade finalize exec 执行耗时：%1$s，save：%2$s",
                            "PreUpgradeFinalizeProcessor_2", BOS_MSERVICE_FORM), (end - start), (saveEnd - saveStart)));
        } catch (Exception e) {
            String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
            context.getResult().addError(stackMsg);
            DeployLog.error(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package, stackMsg, e);
            // Left null so that saveErrorDeployPackage builds a fresh record with result 0.
            DeployPackageInfo dpInfo = null;
            saveErrorDeployPackage(dpParam, dpInfo, stackMsg);
            throw e;
        }
    }

    private void printSuccessInfo(DeployPackageParam dpParam) {
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                String.format(ResManager.loadKDString("重建元数据成功", "PreUpgradeFinalizeProcessor_1", BOS_MSERVICE_FORM)));
    }

    /**
     * 需要特殊处理的平台元数据（属性：云、应用）
     */
    private static final Map<String, String> bampMoveAppList;

    /**
     * Keys are matched against the business-cloud column of the application table; the values are
     * names shown in the error message.
     */
    private static final Map<String, String> bosCloud;

    static {
        bampMoveAppList = new HashMap<>(7);
        bampMoveAppList.put("83bfebc8000037ac", "base");
        bampMoveAppList.put("18XR3MJ0W0ET", "cts");
        bampMoveAppList.put("0XWTKVOQW+ML", "secm");
        bampMoveAppList.put("3CB4=UTSOT52", "customize");
        bampMoveAppList.put("W3NF+MX967M", "open");

        bosCloud = new HashMap<>(3);
        bosCloud.put("83bfebc8000008ac", "DEV");
        bosCloud.put("83bfebc800000bac", "SYS");
        bosCloud.put("18Y30L1D2HS4", "WFS");
    }

    /**
     * 获取重建失败的平台元数据编码
     */
    private List<String> getCosmicRebuildError(Map<String, Object> rebuildResult, UpgradeStrategy strategy) {
        // Unchecked cast: the rebuild service must store a List of BuildResult under "failed".
        @SuppressWarnings("unchecked")
        List<BuildResult> failedResult = (List<BuildResult>) rebuildResult.get(FAILED);

        // 需要特殊处理的平台元数据的应用ID+表单ID
        Map<String, List<String>> appIdFormIdMap = new HashMap<>(16);

        // 失败的应用ID集合
        Set<String> bizAppSet = new HashSet<>(16);
        if (failedResult == null || failedResult.isEmpty()) {
            return Collections.emptyList();
        }
        for (BuildResult result : failedResult) {
            RebuildMetaType type = result.getType();
            // Only page-type failures with a non-blank application id are considered; their form
            // numbers are grouped by application id.
            if (RebuildMetaType.page == type) {
                String bizAppId = result.getBizAppId();
                if (StringUtils.isNotBlank(bizAppId)) {
                    bizAppSet.add(bizAppId);
                    appIdFormIdMap.computeIfAbsent(bizAppId, k -> new ArrayList<>()).add(result.getNumber());
                }
            }
        }

        if (bizAppSet.isEmpty()) {
            return Collections.emptyList();
        }

        // The application table name depends on the upgrade strategy, so the query reads the table
        // that this upgrade targets.
        String tableName = UpgradeHelper.getTableName("t_meta_bizapp", strategy);
        SqlBuilder sqlBuilder = new SqlBuilder();
        Object[] ids = bosCloud.keySet().toArray(new String[0]);
        // Selects every application whose cloud id is one of the bosCloud keys.
        sqlBuilder.append(String.format("SELECT FID FROM %s WHERE ", tableName)).appendIn("FBIZCLOUDID", ids);
        @SuppressWarnings("unchecked")
        Set<String> bosAppIdSet = DB.query(DBRoute.meta, sqlBuilder, rs -> {
            Set<String> appIdSet = new HashSet<>(16);
            while (rs.next()) {
                String appIdValue = rs.getString(1);
                appIdSet.add(appIdValue);
            }
            return appIdSet;
        });

        // Applications listed in bampMoveAppList count as platform apps whatever their cloud.
        bosAppIdSet.addAll(bampMoveAppList.keySet());

        List<String> bosMetadata = new ArrayList<>(appIdFormIdMap.size());
        // For example, with failed pages A in app X and B in app Y, where only X is in the
        // platform set, the result is [A]; the order follows HashMap iteration.
        for (Map.Entry<String, List<String>> entry : appIdFormIdMap.entrySet()) {
            String appId = entry.getKey();
            if (bosAppIdSet.contains(appId)) {
                bosMetadata.addAll(entry.getValue());
            }
        }
        return bosMetadata;
    }

    /**
     * The record stores the task, package name, type, version, result code and the JSON rebuild
     * message.
     */
    private void saveResult(DeployPackageParam dpParam, int result, String rebuildMsg) {
        DeployPackageInfo dpInfo =
                new DeployPackageInfo(dpParam.getTaskId(), dpParam.getPkName(), dpParam.getType(), dpParam.getVer(),
                        result);
        dpInfo.setIsv(dpParam.getIsv());
        dpInfo.setContent(rebuildMsg);

        // 保存部署包信息
        DeployPackageInfo.saveDeployInfo(dpInfo, dpInfo.getClass());
    }

    /**
     * Fills in a record only when none is passed, with result 0 and the error text as content.
     */
    private void saveErrorDeployPackage(DeployPackageParam dpParam, DeployPackageInfo dpInfo, String errMsg) {
        if (dpInfo == null) {
            dpInfo = new DeployPackageInfo(dpParam.getTaskId(), dpParam.getPkName(), dpParam.getType(),
                    dpParam.getVer(), 0);
            dpInfo.setIsv(dpParam.getIsv());
            dpInfo.setContent(errMsg);
        }
        // 保存部署包信息
        DeployPackageInfo.saveDeployInfo(dpInfo, dpInfo.getClass());
    }

    private void saveDeployInfo() {
        DeployResult result = context.getResult();
        long taskId = context.getParam().getTaskId();
        String fullVer = context.getParam().getFullVer();
        DeployLog.info(taskId, fullVer, DeployCategory.Package,
                "result error size is:" + result.getError().size());
        // '0' 失败，'5' 有警告，'1' 成功
        char res = result.getError().size() > 0 ? '0'
                : result.getWarn().size() > 0 ? '5' : '1';
        DeployLog.info(taskId, fullVer, DeployCategory.Package, "packageInfo result is:" + res);
        // Persisting the final package information is delegated to PreUpgradeInfoHelper, which
        // receives the whole context.
        PreUpgradeInfoHelper.saveDeployInfo(context);
    }
}
