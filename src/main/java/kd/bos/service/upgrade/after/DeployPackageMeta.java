/*
 * Rebuilds runtime form metadata in two stages. rebuildAllMeta collects the form designs to
 * rebuild, lets RebuildStrategy split them into task groups and hands the groups to
 * RebuildService.dispatch, reporting progress on the shared DeployState along the way.
 * batchRebuildForm is the worker entry: it loads the designs for a list of ids, attaches each
 * one's database route, and cuts them into batches. Each batch is cut again into Builder tasks
 * that run on a static thread pool, and their BuildResult lists are merged into success and failed
 * lists. The upgradeStrategy field is shared by every stage, so metadata tables and rebuilds all
 * use the same strategy.
 */
package kd.bos.service.upgrade.after;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.env.EnvContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.instance.Instance;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataEntitymetaReader;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.service.upgrade.entity.SimpleBuildResult;
import kd.bos.threads.ThreadPools;

/**
 * 升级服务-元数据重建
 */
public class DeployPackageMeta {

    /**
     * Chooses which metadata tables are read, via UpgradeHelper.getTableName, and is handed to
     * dispatch, every Builder and MetaRebuilder. A PreUpgradeStrategy also makes rebuildAllMeta
     * drop BalanceModel forms.
     */
    private UpgradeStrategy upgradeStrategy;

    public DeployPackageMeta() {
        this.upgradeStrategy = new StandUpgradeStrategy();
    }

    public DeployPackageMeta(UpgradeStrategy upgradeStrategy) {
        this.upgradeStrategy = upgradeStrategy;
    }

    /**
     * 复用MetaRebuilder的功能，根据指定formid进行运行时元数据重建。
     *
     * @return 2：formId为空；1：已重建
     */
    protected int rebuildRuntimeMetaById(String formId, String runtimeVer, String appGroup, UpgradeStrategy upgradeStrategy) {
        // Returns 2 for a null or blank formId without building anything. Otherwise it returns 1
        // once MetaRebuilder, built for the given app group and strategy, has rebuilt that form.
        // buildSingleMeta turns these codes, and 3, into result messages, and any exception from
        // the rebuild reaches its catch block.
        if (StringUtils.isBlank(formId)) {
            return 2;
        }
        MetaRebuilder mr = new MetaRebuilder(appGroup, upgradeStrategy);
        mr.rebuildRuntimeMetaById(formId);
        return 1;
    }

    /**
     * 全量构建
     */
    public Map<String, Object> rebuildAllMeta(DeployPackageParam dpParam, DeployState deployState) {
        // A missing rebuild type counts as Deploy. Deploy caps this stage's progress at 0.7 and
        // leaves the rest of the bar to later deploy steps; any other type may fill the whole bar.
        RebuildType rebuildType = dpParam.getRebuildType() == null ? RebuildType.Deploy : dpParam.getRebuildType();
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                String.format(ResManager.loadKDString("开始执行元数据重建，重建类型：%1$s ,diffVer:%2$s。", "DeployPackageMeta_8", "bos-mservice-form"), rebuildType.name(), dpParam.isDiffVer()));
        Map<String, Object> metaResult = new HashMap<>(16); // 重建结果
        // With Deploy the progress marks are 0.1×0.7=0.07 after the query, 0.2×0.7=0.14 after the
        // split, and 0.7 when dispatch returns. With another type they are 0.1, 0.2 and 1.
        BigDecimal factor = rebuildType == RebuildType.Deploy ? BigDecimal.valueOf(0.7) : new BigDecimal(1);
        long start = System.currentTimeMillis();
        // 查询元数据
        List<BuildFormDesignMeta> metas = getNeedRebuildMetas(dpParam, dpParam.getAppGroup());
        // BalanceModel forms are removed here, before splitting, so under a pre-upgrade strategy
        // they never reach a task group.
        if (upgradeStrategy instanceof PreUpgradeStrategy) {
            metas.removeIf(meta -> "BalanceModel".equals(meta.getModelType()));
        }
        deployState.setProgress(BigDecimal.valueOf(0.1).multiply(factor));
        long getEnd = System.currentTimeMillis();
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                String.format(ResManager.loadKDString("获取到需要重建的元数据%1$s个，耗时：%2$s ， 开始按控制策略分割...", "DeployPackageMeta_9", "bos-mservice-form"),
                        metas.size(), getEnd - start));
        // 按控制策略分割
        List<BuildTaskGroup> taskGroupList = RebuildStrategy.getTaskGroup(metas, dpParam);
        deployState.setProgress(BigDecimal.valueOf(0.2).multiply(factor));
        long splitEnd = System.currentTimeMillis();
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                String.format(ResManager.loadKDString("按控制策略供分割为：%1$s个任务组，耗时：%2$s, 开始执行节点分发...", "DeployPackageMeta_10", "bos-mservice-form"),
                        taskGroupList.size(), splitEnd - getEnd));
        // Dispatch builds the map returned to the caller, replacing the empty one created above.
        // It also receives deployState and factor, so it can move progress between 0.2×factor and
        // factor.
        metaResult = RebuildService.dispatch(taskGroupList, deployState, factor, this.upgradeStrategy);
        deployState.setProgress(factor);
        long dispatchEnd = System.currentTimeMillis();
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                String.format(ResManager.loadKDString("元数据重建执行结束，本次全部重建执行耗时：%s", "DeployPackageMeta_11", "bos-mservice-form"), dispatchEnd - splitEnd));
        // Local basedata entity cache is cleared after the rebuild, so later reads don't use
        // entries loaded before the new runtime metadata existed.
        BasedataEntitymetaReader.removeLocalCache();
        return metaResult;
    }

    /**
     * 批量重建form元数据
     */
    public Map<String, Object> batchRebuildForm(Map<String, Object> param) {
        Map<String, Object> metaResult = new HashMap<>(16);
        // The param map must carry a List of form ids under "ids", a String "ver", and Long values
        // under "taskId" and "dispatchTaskId". The two ids are unboxed to long, so a null or
        // non-Long value throws here. "appGroup" is the app group the forms are rebuilt for.
        List<String> ids = (List<String>) param.get("ids");
        long taskId = (long) param.get("taskId");
        String ver = (String) param.get("ver");
        long dispatchTaskId = (long) param.get("dispatchTaskId");
        String appGroup = (String) param.get("appGroup");
        DeployLog.info(taskId, ver, DeployCategory.Dym, String.format(
                ResManager.loadKDString("dispatchTaskId：%1$s 执行服务实例为：%2$s", "DeployPackageMeta_12", "bos-mservice-form"),
                dispatchTaskId, Instance.getInstanceId()));
        // With no ids the returned map is empty and lacks the success, failed and count keys that
        // the normal path fills.
        if (ids == null) {
            return metaResult;
        }
        // Cleared before the designs are loaded, so this worker does not build from basedata
        // entity metadata cached by earlier runs.
        BasedataEntitymetaReader.removeLocalCache();
        long start = System.currentTimeMillis();
        List<BuildFormDesignMeta> metas = getRebuildFormDesignMeta(ids);
        // 查询METABIZAPP表, 获取dbRouteKey
        Map<String, String> dbRouteMap = getDBRouteKey(metas);
        // Forms with no BizApp link keep a null route key, which buildSingleMeta later treats as
        // an empty string.
        metas.forEach(meta -> {
            if (dbRouteMap.containsKey(meta.getId())) {
                meta.setDbRouteKey(dbRouteMap.get(meta.getId()));
            }
        });
        long getEnd = System.currentTimeMillis();
        long getCost = getEnd - start;
        int count = metas == null ? 0 : metas.size();
        // Used only for the log line. For example, 25 metas with a batch size of 10 gives
        // ceil(2.5)=3 batches.
        int times = (int) Math.ceil((double) count / getMetaBatchSize());
        if (DePaUtil.isSplit) {
            DeployLog.info(taskId, ver, DeployCategory.Dym,
                    String.format(ResManager.loadKDString("dispatchTaskId：%1$s 本次需重建元数据共： %2$s个，查询耗时：%3$s ms，"
                                    + "分为：%4$s批, 每批：%5$s个",
                            "DeployPackageMeta_5", "bos-mservice-form"),
                            dispatchTaskId, count, getCost, times, getMetaBatchSize()));
        }
        // Kept synchronized like the per-batch lists, although batches here run one after another
        // on this thread.
        List<BuildResult> successResult = Collections.synchronizedList(new ArrayList<BuildResult>());
        List<BuildResult> failedResult = Collections.synchronizedList(new ArrayList<BuildResult>());
        int batchNo = 1;
        // Batches run in turn, and each waits for all of its threads before the next starts. With
        // 25 metas and size 10 the slices are [0,10), [10,20) and [20,25), logged as batches 1 to
        // 3.
        for (int i = 0; i < metas.size(); i += getMetaBatchSize()) {
            int startIndex = i;
            int endIndex = i + this.getMetaBatchSize();
            if (endIndex > metas.size()) {
                endIndex = metas.size();
            }
            if (DePaUtil.isSplit) {
                DeployLog.info(taskId, ver, DeployCategory.Dym,
                        String.format(ResManager.loadKDString("dispatchTaskId: %1$s 正在执行第  %2$s 批", "DeployPackageMeta_1", "bos-mservice-form"),
                                dispatchTaskId, batchNo));
            }
            // rebuildFormMetas throws KDException if a whole wave of threads fails to run, which
            // stops the remaining batches.
            Map<String, Object> result = rebuildFormMetas(metas.subList(startIndex, endIndex), appGroup);
            mergeResult(successResult, failedResult, result);
            String rebuildMsg = JSON.toJSONString(result, true);
            if (DePaUtil.isSplit) {
                DeployLog.info(taskId, ver, DeployCategory.Dym,
                        String.format(ResManager.loadKDString("dispatchTaskId: %1$s 第  %2$s 批重建结果为：%3$s",
                                "DeployPackageMeta_6", "bos-mservice-form"), dispatchTaskId, batchNo, rebuildMsg));
            }
            batchNo++;
        }
        long rebuildCost = System.currentTimeMillis() - getEnd;
        //设置返回结构
        metaResult.put("failed", failedResult);
        metaResult.put("success", successResult);
        metaResult.put("count", count);
        metaResult.put("getCost", getCost);
        metaResult.put("rebuildCost", rebuildCost);
        return metaResult;
    }

    /**
     * 根据IDS构造BuildFormDesignMeta
     */
    private List<BuildFormDesignMeta> getRebuildFormDesignMeta(List<String> ids) {
        // Returns without querying when no ids are given.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<BuildFormDesignMeta>(0);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The runtime version and merge version are not selected, so designs loaded this way carry
        // none. That matters only to code that reads them later.
        sqlBuilder.append(String.format("SELECT FId, Fnumber, FModelType, FType, FMasterId, FBizAppId from %s WHERE ",
                UpgradeHelper.getTableName("t_meta_formdesign", this.upgradeStrategy)));
        sqlBuilder.appendIn("fid", ids.toArray());
        return queryBuildFormDesignMeta(sqlBuilder);
    }

    /**
     * 获取需要重建的form元数据；比较版本时只返回视图元数据版本与运行时版本不一致的数据，并设置其runtimeVersion
     */
    protected List<BuildFormDesignMeta> getNeedRebuildMetas(DeployPackageParam dpParam, String buildAppGroup) {
        List<BuildFormDesignMeta> metas = new ArrayList<BuildFormDesignMeta>(10);
        MetaRebuilder mr = new MetaRebuilder(buildAppGroup, this.upgradeStrategy);
        List<BuildFormDesignMeta> forms = mr.getAllRebuildFormDesignMeta();
        if (forms == null) {
            return metas;
        }
        if (!dpParam.isDiffVer()) {
            return forms;
        } // 全量返回
        List<String> numbers = new ArrayList<String>(10);
        for (BuildFormDesignMeta meta : forms) {
            numbers.add(meta.getNumber());
        }
        // 读取运行时版本集合
        Map<String, String> runtimeVerMap = mr.getRuntimeMetaVersion(numbers);
        // Up to here the method needs the version map only when diffVer is set; without it, every
        // form from MetaRebuilder is returned as it stands.
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                String.format(ResManager.loadKDString(
                        "本次重建查询到元数据个数：%1$s，运行时版本个数：%2$s，开始比较版本...",
                        "DeployPackageMeta_7", "bos-mservice-form"),
                        numbers.size(), runtimeVerMap.size()));
        // Runtime versions are keyed by form number. A form missing from the map is compared
        // against a null runtime version.
        for (BuildFormDesignMeta meta : forms) {
            String runtimeVer = runtimeVerMap.get(meta.getNumber());
            String mergeVersion = meta.getMergeVersion();
            // Only forms whose merge version differs from their runtime version are kept. Their
            // runtimeVer is set so each Builder can read it later.
            if (!MetadataDao.compareRuntimeVersion(mergeVersion, runtimeVer)) {
                meta.setRuntimeVer(runtimeVer);
                metas.add(meta);
            }
        }
        return metas;
    }

    /**
     * 只查询需要参与重建的元数据
     */
    private List<BuildFormDesignMeta> queryBuildFormDesignMeta(final SqlBuilder sqlBuilder) {
        ResultSetHandler<List<BuildFormDesignMeta>> action = new ResultSetHandler<List<BuildFormDesignMeta>>() {
            @Override
            public List<BuildFormDesignMeta> handle(ResultSet rs) throws Exception {
                List<BuildFormDesignMeta> list = new ArrayList<BuildFormDesignMeta>(10);
                // Each row becomes one BuildFormDesignMeta, in the order the database returns
                // rows. An empty result yields an empty list.
                while (rs.next()) {
                    String modelType = rs.getString("FModelType");
                    BuildFormDesignMeta meta = new BuildFormDesignMeta();
                    meta.setId(rs.getString("FId"));
                    meta.setNumber(rs.getString("FNumber"));
                    meta.setModelType(modelType);
                    meta.setDevType(rs.getString("FType"));
                    meta.setMasterId(rs.getString("FMasterId"));
                    meta.setBizAppId(rs.getString("FBizAppId"));
                    list.add(meta);
                }
                return list;
            }
        };
        return DB.query(DBRoute.meta, sqlBuilder, action);
    }

    private Map<String, String> getDBRouteKey(List<BuildFormDesignMeta> metas) {
        Map<String, String> dbRouteMap = new HashMap<>(16);
        // A null list yields an empty map, so every design keeps a null route key.
        if (metas == null) {
            return dbRouteMap;
        }
        SqlBuilder sql = new SqlBuilder();
        // Each form's route is found through its business application: a BizUnitRelForm row links
        // the form to a BizApp row holding fdbroute.
        sql.append(String.format("select a.fdbroute ,b.fformid from %s a inner join %s b on a.fid = b.fbizappid",
                UpgradeHelper.getTableName("T_Meta_BizApp", this.upgradeStrategy),
                UpgradeHelper.getTableName("T_Meta_BizUnitRelForm", this.upgradeStrategy)));
        List<String> formIdList = new ArrayList<>(metas.size());
        metas.forEach(meta -> {
            formIdList.add(meta.getId());
        });
        sql.append(" where ");
        sql.appendIn("b.fformid", formIdList.toArray(new Object[formIdList.size()]));
        dbRouteMap = DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<String, String>>() {

            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> dbRouteMap = new HashMap<>(16);
                while (rs.next()) {
                    String dbRoute = rs.getString(1);
                    String formId = rs.getString(2);
                    // Rows with a blank form id are skipped. If a form is linked to several apps,
                    // the last row read overwrites the earlier ones.
                    if (StringUtils.isNotBlank(formId)) {
                        dbRouteMap.put(formId, dbRoute);
                    }
                }
                return dbRouteMap;
            }
        });
        return dbRouteMap;
    }

    private void mergeResult(List<BuildResult> successResult, List<BuildResult> failedResult,
                             Map<String, Object> result) {
        // Null results or missing keys are skipped, so merging a partial map cannot throw
        // NullPointerException.
        if (result != null && result.get("failed") != null) {
            failedResult.addAll((Collection<BuildResult>) result.get("failed"));
        }
        if (result != null && result.get("success") != null) {
            successResult.addAll((Collection<BuildResult>) result.get("success"));
        }
    }

    /**
     * 分批次重建元数据，并返回重建结果
     */
    private Map<String, Object> rebuildFormMetas(List<BuildFormDesignMeta> metas, String appGroup) {
        List<BuildResult> successResult = Collections.synchronizedList(new ArrayList<BuildResult>());
        List<BuildResult> failedResult = Collections.synchronizedList(new ArrayList<BuildResult>());
        List<Builder> tasks = new ArrayList<Builder>(10);
        // Each Builder gets a contiguous slice of BATCH_SIZE designs. Say BATCH_SIZE is 3 and 7
        // designs arrive: the slices are [0,3), [3,6) and [6,7), giving three tasks. The caller's
        // RequestContext is captured here, on the calling thread, because workers have no context
        // of their own.
        for (int i = 0; i < metas.size(); i += DePaUtil.BATCH_SIZE) {
            int startIndex = i;
            int endIndex = i + DePaUtil.BATCH_SIZE;
            if (endIndex > metas.size()) {
                endIndex = metas.size();
            }
            // 按BATCH_SIZE分割为重建任务
            Builder builder = new Builder(metas.subList(startIndex, endIndex), RequestContext.get());
            // Provisional timestamp. It is overwritten just before the task's wave is submitted.
            builder.setTime(System.currentTimeMillis());
            builder.setUpgradeStrategy(this.upgradeStrategy);
            builder.setAppGroup(appGroup);
            tasks.add(builder);
        }
        // 启动多线程
        try {
            List<Future<List<BuildResult>>> results = new ArrayList<Future<List<BuildResult>>>(tasks.size());
            // Tasks go to the static pool in waves of at most MAX_Threads, the pool's size.
            // invokeAll blocks until every task of a wave has finished, so waves never overlap.
            for (int i = 0; i < tasks.size(); i += DePaUtil.MAX_Threads) {
                int startIndex = i;
                int endIndex = i + DePaUtil.MAX_Threads;
                if (endIndex > tasks.size()) {
                    endIndex = tasks.size();
                }
                List<Builder> batchTasks = new ArrayList<Builder>(tasks.subList(startIndex, endIndex));
                // Every task in a wave gets the same submit time, so a task's waitCost is the time
                // it waited in the pool queue after the wave was handed over.
                long time = System.currentTimeMillis();
                for (Builder builder : batchTasks) {
                    builder.setTime(time);
                }
                results.addAll(es.invokeAll(batchTasks));
            }
            // invokeAll has already finished each task, so get returns at once. A task that threw
            // comes back as an ExecutionException and is caught below.
            long buildTimeOut = DePaUtil.getBuildTimeOut();
            results.forEach(f -> {
                try {
                    List<BuildResult> brs = f.get(buildTimeOut, TimeUnit.MINUTES);
                    if (brs == null) {
                        return;
                    }
                    brs.forEach(r -> {
                        if (r.isSuccess()) {
                            successResult.add(r);
                        } else {
                            failedResult.add(r);
                        }
                    });
                } catch (Exception ex) {
                    // A failed task becomes a single failed result with no form number or id,
                    // whatever the number of designs in its slice.
                    BuildResult rErr = new BuildResult();
                    rErr.setSuccess(false);
                    rErr.setMessage(
                            String.format(ResManager.loadKDString("构建Form元数据失败：%s",
                                    "DeployPackageMeta_4", "bos-mservice-form"), DePaUtil.getErrorMsg(ex)));
                    failedResult.add(rErr);
                }
            });
        } catch (Exception e) {
            // Reached when the submission itself fails, for example if this thread is interrupted
            // during invokeAll. The cause is wrapped in a KDException with code BOS_META, and
            // results gathered so far are discarded.
            ErrorCode ec = new ErrorCode("BOS_META", e.getMessage());
            throw new KDException(e, ec, new Object[0]);
        }
        // count is the size of this batch slice, not the number of results, which can be smaller
        // when whole tasks fail.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("count", metas.size());
        result.put("failed", failedResult);
        result.put("success", successResult);
        return result;
    }

    /**
     * 每批元数据启动一个线程进行重建工作
     */
    private class Builder implements Callable<List<BuildResult>> {
        /**
         * A sublist view of the batch, so its slice of the caller's list must not change while the
         * task runs.
         */
        private List<BuildFormDesignMeta> metas;
        private RequestContext requestContext;
        /**
         * Time in ms at which the task was handed to the pool, used to work out how long it waited
         * before it started running.
         */
        private long time;
        /**
         * When this differs from the current app group, no form caption is looked up and the
         * success message shows an empty caption.
         */
        private String appGroup;
        private UpgradeStrategy upgradeStrategy;

        /**
         * The connection-count check switch is set when the builder is made, on the thread that
         * creates it, before any worker runs.
         */
        public Builder(List<BuildFormDesignMeta> metas, RequestContext rc) {
            this.requestContext = rc;
            this.metas = metas;
            // 忽略线程获取最大连接数的检查
            DB.__setIgnoreCheckThreadGetMaxConnectionCount(true);
        }

        public void setAppGroup(String appGroup) {
            this.appGroup = appGroup;
        }

        public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
            this.upgradeStrategy = upgradeStrategy;
        }

        public void setTime(long time) {
            this.time = time;
        }

        @Override
        public List<BuildResult> call() throws Exception {
            // 将请求上下文复制到当前线程
            RequestContext.copyAndSet(requestContext);
            // 标记重建加速模式
            ThreadCache.put("rebuild.speed.model", "true");
            // Each design yields exactly one result, in slice order. A null slice yields an empty
            // list.
            List<BuildResult> results = new ArrayList<BuildResult>(10);
            if (metas != null) {
                long ts = System.currentTimeMillis();
                // Only the first design's result carries the queue wait, so summing waitCost over
                // the results counts each task's wait once.
                long waitCost = ts - time;
                int i = 0;
                for (BuildFormDesignMeta meta : metas) {
                    // 等待耗时只记在第一个元数据上
                    if (i == 0) {
                        results.add(buildSingleMeta(meta, waitCost));
                    } else {
                        results.add(buildSingleMeta(meta, 0));
                    }
                    i++;
                }
            }
            return results;
        }

        private BuildResult buildSingleMeta(BuildFormDesignMeta meta, long waitCost) {
            String number = meta.getNumber();
            String formId = meta.getId();
            String runtimeVer = meta.getRuntimeVer();
            String modelType = meta.getModelType();
            // A null route key is replaced by an empty string before it goes into the thread
            // cache.
            String dbRouteKey = meta.getDbRouteKey() == null ? "" : meta.getDbRouteKey();
            String bizAppId = meta.getBizAppId();
            long ts = System.currentTimeMillis();
            boolean success = true;
            String message = "";
            long cost = 0;
            int ret = 1;
            try {
                setEnvContext("bos", number, number, "rebuildRuntimeMetaByNumber", "MetadataDao");
                // The route key is put in the thread cache under "<formId>.DBRouteKey" for the
                // rebuild to find, and removed after a normal return.
                ThreadCache.put(formId + ".DBRouteKey", dbRouteKey);
                ret = DeployPackageMeta.this.rebuildRuntimeMetaById(formId, runtimeVer, appGroup, upgradeStrategy);
                ThreadCache.remove(formId + ".DBRouteKey");
                // Code 2 gives a warning message but still counts as success. Code 3 is read as
                // "same version, not rebuilt" and also succeeds, with a caption only in the
                // current app group.
                if (ret == 2) {
                    cost = System.currentTimeMillis() - ts;
                    message = String.format("%s is null : BUILD WARNING!! cost: %s ms",
                            number, cost);
                } else if (ret == 3) {
                    String caption = "";
                    if (AppGroupUtils.getCurrentAppGroup().equals(this.appGroup)) {
                        FormConfig config = FormMetadataCache.getFormConfig(number);
                        caption = config.getCaption().toString();
                    }
                    cost = System.currentTimeMillis() - ts;
                    message = String.format(
                            "%s:%s BUILD SUCCESSFUL(same version, not rebuilding)! cost: %s ms",
                            number, caption, cost);
                }
                // Print models skip the form config lookup and get a fixed "PrintModel:" message.
                // Other models show their caption when they are in the current app group.
                if (ret == 1) {
                    if (!"PrintModel".equalsIgnoreCase(modelType)) {
                        String caption = "";
                        if (AppGroupUtils.getCurrentAppGroup().equals(this.appGroup)) {
                            FormConfig config = FormMetadataCache.getFormConfig(number);
                            caption = config.getCaption().toString();
                        }
                        cost = System.currentTimeMillis() - ts;
                        message = String.format("%s:%s BUILD SUCCESSFUL! cost: %s ms", number, caption,
                                cost);
                    } else {
                        cost = System.currentTimeMillis() - ts;
                        message = String.format("PrintModel:%s BUILD SUCCESSFUL! cost: %s ms", number, cost);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one in the caption lookup, sets ret to 0. The message
                // holds the stack trace, the form id and the form's distributed cache id, so the
                // failure can be traced.
                success = false;
                ret = 0;
                String cacheId = MetaCacheUtils.getDistributeCache(number, "formid", 0);
                cost = System.currentTimeMillis() - ts;
                message = String
                        .format("%s  error: BUILD FAILED!!!, %s,formid:%s,cacheid：%s, " + "cost:%s ms。", number,
                                DeployLog.getExceptionStackTraceMessage(e), formId, cacheId, cost);
            }
            // With cost logging on, the full BuildResult keeps id, wait, return code and cost.
            // Otherwise SimpleBuildResult keeps only number, app, outcome and message.
            return DePaUtil.enableCostLog ? new BuildResult(formId, number, bizAppId, RebuildMetaType.page, waitCost,
                    success, ret, message, cost)
                    : (new SimpleBuildResult(number, RebuildMetaType.page, bizAppId, success, message));
        }

        // 设置环境变量
        private void setEnvContext(String appId, String formId, String formname, String method, String opKey) {
            // The form number is passed as both formId and formname, and the same method and
            // operation key are reported for every design.
            EnvContext.thread().set("appId", appId);
            EnvContext.thread().set("formId", formId);
            EnvContext.thread().set("formname", formname);
            EnvContext.thread().set("methodName", method);
            EnvContext.thread().set("opkey", opKey);
        }
    }

    // 每批重建的元数据数量，未配置时默认10
    private int getMetaBatchSize() {
        // A configured size of 0 means unset and falls back to 10. Any other value is used as it
        // is.
        return DePaUtil.META_BATCH_SIZE == 0 ? 10 : DePaUtil.META_BATCH_SIZE;
    }

    public UpgradeStrategy getUpgradeStrategy() {
        return upgradeStrategy;
    }

    public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
        this.upgradeStrategy = upgradeStrategy;
    }

    // 线程池
    private static ExecutorService es = ThreadPools.newExecutorService("DeployPackageMeta-Thread"
            , DePaUtil.MAX_Threads);

}
