/*
 * Rebuilds runtime app metadata after a deploy. rebuildAllAppMeta chooses the app numbers from one
 * of three sources: a per-account pending set in a distributed cache, the deploy parameters, or
 * every original app. It splits them into groups of BATCH_SIZE and runs each group as an
 * AppBuilder on a shared pool, in waves of at most MAX_Threads tasks. handleBuildResult sorts each
 * wave's futures into success and failure lists, and the deploy progress moves from 0.7 toward
 * 1.0. addAfterRebuildApps fills the pending set under a distributed lock, and a finished rebuild
 * takes the apps it rebuilt out of it under the same lock.
 */
package kd.bos.service.upgrade.after;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.env.EnvContext;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.devportal.AppDesignMetaReader;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.service.upgrade.DeployPackageParam;
import kd.bos.service.upgrade.entity.BuildResult;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

public class DeployPackageApp {

    private static final String APP_META_DATA = "AppMetadata";
    /**
     * 应用重建线程池
     */
    private static ExecutorService es = ThreadPools.newExecutorService("DeployPackageApp-Thread", DePaUtil.MAX_Threads);
    /**
     * 升级策略
     */
    private UpgradeStrategy upgradeStrategy;

    public DeployPackageApp() {
        this.upgradeStrategy = new StandUpgradeStrategy();
    }
    public DeployPackageApp(UpgradeStrategy upgradeStrategy) {
        this.upgradeStrategy = upgradeStrategy;
    }
    /**
     * Protected hook that each AppBuilder calls for one app number. It creates a new MetaRebuilder
     * on every call, and a subclass can override it to change how one app is rebuilt.
     */
    protected void rebuildRuntimeAppMetaByNumber(String number, String appGroup, UpgradeStrategy upgradeStrategy){
        MetaRebuilder metaRebuilder = new MetaRebuilder(appGroup, upgradeStrategy);
        metaRebuilder.rebuildRuntimeAppMetaByNumber(number);
    }

    private static DistributeSessionlessCache getCache() {
        // Every call fetches the AppMetadata distributed cache region; the pending app set is
        // stored there under a key from getCacheKey.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(APP_META_DATA, new DistributeCacheHAPolicy());
    }

    /**
     * 添加变更后重建的应用到缓存中，如果已存在，则合并
     *
     * @param appIds 应用集合
     */
    public static void addAfterRebuildApps(Set<String> appIds) {
        // Reads, merges and writes back the pending set under a distributed lock named per
        // account, so concurrent callers in one account do not overwrite each other's additions.
        // If the lock is not acquired within 60 seconds, a RuntimeException is thrown and nothing
        // is written. Adding an app that is already pending has no effect, because the set drops
        // duplicates.
        try (DLock lock = DLock.create("AfterRebuildApps_" + RequestContext.get().getAccountId()).fastMode()) {
            //同一账套只能有一个线程写
            if (!lock.tryLock(60 * 1000L)) {
                throw new RuntimeException(ResManager.loadKDString("等待重建元数据锁超时(1分钟)", "DeployPackageApp_7", DePaUtil.BOS_MSERVICE_FORM));
            }
            try {
                Set<String> appIdList = getNeedRebuildApps();
                appIdList.addAll(appIds);
                // The merged set is stored as a JSON string and replaces the previous value.
                getCache().put(getCacheKey("AfterRebuildApps", CacheKeyUtil.getAcctId()), SerializationUtils.toJsonString(appIdList));
            } finally {
                // The lock is released explicitly after the write, and the try-with-resources then
                // closes the lock object.
                lock.unlock();
            }
        }
    }

    /**
     * 获取需要重建的应用集合
     *
     * @return java.util.Set<java.lang.String>
     */
    private static Set<String> getNeedRebuildApps() {
        String appIds = (String) getCache().get(getCacheKey("AfterRebuildApps", CacheKeyUtil.getAcctId()));
        // A blank or missing cache value gives a new empty HashSet.
        return StringUtils.isBlank(appIds) ? new HashSet<>(1) : SerializationUtils.fromJsonString(appIds, Set.class);
    }

    /**
     * 移除缓存中（变更后）需要重建的应用
     */
    private static void removeAfterRebuildApps(List<String> appIds) {
        // Under the lock of addAfterRebuildApps, so apps added meanwhile or not rebuilt stay pending.
        try (DLock lock = DLock.create("AfterRebuildApps_" + RequestContext.get().getAccountId()).fastMode()) {
            if (!lock.tryLock(60 * 1000L)) {
                throw new RuntimeException(ResManager.loadKDString("等待重建元数据锁超时(1分钟)", "DeployPackageApp_7", DePaUtil.BOS_MSERVICE_FORM));
            }
            try {
                Set<String> appIdList = getNeedRebuildApps();
                appIdList.removeAll(appIds);
                getCache().put(getCacheKey("AfterRebuildApps", CacheKeyUtil.getAcctId()), SerializationUtils.toJsonString(appIdList));
            } finally {
                lock.unlock();
            }
        }
    }

    private static String getCacheKey(String key, String number) {
        // Keys are scoped by app group and number; for key AfterRebuildApps, group g1 and account
        // 100, the key is AfterRebuildApps_g1_100.
        return String.format("%s_%s_%s", key, AppGroupUtils.getCurrentAppGroup(), number);
    }

    /**
     * 重建所有应用元数据
     *
     * @param dpParam   部署参数
     * @param buildAppGroup 构建应用分组
     * @param deployState 部署状态
     * @param rebuildType 重建类型
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public Map<String, Object> rebuildAllAppMeta(DeployPackageParam dpParam, String buildAppGroup, DeployState deployState, RebuildType rebuildType) {
        DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                String.format(ResManager.loadKDString("开始执行应用重建，重建类型：%s。", "DeployPackageApp_8", DePaUtil.BOS_MSERVICE_FORM, new Object[0]), rebuildType.name()));

        Map<String, Object> appResult = new HashMap<>(16);
        AppDesignMetaReader admr = new AppDesignMetaReader();
        admr.setAppGroup(buildAppGroup);
        admr.setUpgradeStrategy(upgradeStrategy);
        long start = System.currentTimeMillis();
        List<String> appList = new ArrayList<>(10);
        // 确定需要重建的应用
        if (rebuildType == RebuildType.Deploy) {
            appList.addAll(getNeedRebuildApps());
        } else if (rebuildType == RebuildType.RebuildAllApp && dpParam.getAppList() != null && !dpParam.getAppList().isEmpty()){
            appList.addAll(dpParam.getAppList());
        } else {
            Map<String, String> apps = admr.getAllOriAppNumbers();
            appList.addAll(apps.values());
        }
        // 获取所有应用耗时
        long getEnd = System.currentTimeMillis();
        long getCost = getEnd - start;
        // 构建所有应用
        List<AppBuilder> tasks = new ArrayList<>(10);
        List<BuildResult> appSuccessResult = Collections.synchronizedList(new ArrayList<>());
        List<BuildResult> appFailedResult = Collections.synchronizedList(new ArrayList<>());
        //此处将应用按BATCH_SIZE个一组切分构建
        for (int i = 0; i < appList.size(); i = i + DePaUtil.BATCH_SIZE) {
            int startIndex = i;
            int endIndex = i + DePaUtil.BATCH_SIZE;
            if (endIndex > appList.size()) {
                endIndex = appList.size();
            }
            //构建此组应用的子线程
            AppBuilder task = new AppBuilder(appList.subList(startIndex, endIndex),
                    buildAppGroup, RequestContext.get());
            task.setUpgradeStrategy(upgradeStrategy);
            task.setTime(System.currentTimeMillis());
            tasks.add(task);
        }
        try {
            int count = tasks == null ? 0 : tasks.size();
            // Number of waves, used as the denominator of the progress value; with 20 tasks and 8
            // threads, ceil(20 / 8) = 3.
            int times = (int) Math.ceil((double) count / getMaxThreads());
            if (DePaUtil.isSplit) {
                DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                        String.format(ResManager.loadKDString("本次重建查询到应用共： %1$s个，查询耗时：%2$s ms，分为：%3$s批，每批%4$s个", "DeployPackageApp_2", DePaUtil.BOS_MSERVICE_FORM, new Object[0]), appList.size(), getCost, times, DePaUtil.BATCH_SIZE));
            }

            int batchNo = 1;
            //每批最多提交最大线程数个构建任务
            for (int i = 0; i < tasks.size(); i = i + getMaxThreads()) {
                int startIndex = i;
                int endIndex = i + getMaxThreads();
                if (endIndex > tasks.size()) {
                    endIndex = tasks.size();
                }
                if (DePaUtil.isSplit) {
                    DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                            String.format(ResManager.loadKDString("正在执行第  %s 批", "DeployPackageApp_3", DePaUtil.BOS_MSERVICE_FORM,
                                    new Object[0]), batchNo));
                }
                List<AppBuilder> batchTasks = new ArrayList<>(tasks.subList(startIndex, endIndex));
                long time = System.currentTimeMillis();
                // 子任务等待时间是以批次为单位，而不是整个任务执行时间
                batchTasks.forEach(builder -> builder.setTime(time));
                List<Future<List<BuildResult>>> result = es.invokeAll(batchTasks);
                Map<String, Object> r = handleBuildResult(result);
                String rebuildMsg = JSON.toJSONString(r, true);
                // handleBuildResult always puts a list under both keys, so these casts never meet
                // null.
                appSuccessResult.addAll((List<BuildResult>) r.get(DePaUtil.SUCCESS));
                appFailedResult.addAll((List<BuildResult>) r.get(DePaUtil.FAILED));
                if (DePaUtil.isSplit) {
                    DeployLog.info(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Dym,
                            String.format(ResManager.loadKDString("第  %1$s 批重建结果为：%2$s", "DeployPackageApp_4",
                                    DePaUtil.BOS_MSERVICE_FORM, new Object[0]), batchNo, rebuildMsg));
                }
                // Progress is 0.7 plus 0.3 times the share of waves done; with 3 waves it reaches
                // about 0.8, then 0.9, then 1.0 after the last wave.
                BigDecimal current = BigDecimal.valueOf(batchNo).divide(BigDecimal.valueOf(times), 10, RoundingMode.HALF_EVEN).multiply(BigDecimal.valueOf(0.3));
                BigDecimal proVal = BigDecimal.valueOf(0.7).add(current);
                deployState.setProgress(proVal);
                batchNo += 1;
            }
        } catch (Exception e) {
            // Reaching this point skips removeAfterRebuildApps, so the pending set stays in the
            // cache; the full stack trace becomes the KDException message.
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            DeployLog.error(dpParam.getTaskId(), dpParam.getVer(), DeployCategory.Package,
                    String.format(ResManager.loadKDString("taskId:%1$s ,投入线程池异常，可能是线程数已满，堆栈：%2$s", "DeployPackageApp_5", DePaUtil.BOS_MSERVICE_FORM, new Object[0]), dpParam.getTaskId(), msg), e);
            throw new KDException(msg);
        }
        // The rebuilt apps leave the pending set after all waves have run, whatever the rebuild type
        // and even if some apps failed; failed apps are not added back.
        removeAfterRebuildApps(appList);
        // 汇总所有应用重建耗时
        long rebuildCost = System.currentTimeMillis() - getEnd;
        // 构建所有应用结果集合
        appResult.put(DePaUtil.FAILED, appFailedResult);
        appResult.put(DePaUtil.SUCCESS, appSuccessResult);
        appResult.put(DePaUtil.COUNT, appList.size());
        appResult.put(DePaUtil.GETCOST, getCost);
        appResult.put(DePaUtil.REBUILDCOST, rebuildCost);
        return appResult;
    }

    /**
     * 处理重建结果
     *
     * @param results 重建结果
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private Map<String, Object> handleBuildResult(List<Future<List<BuildResult>>> results) {
        Map<String, Object> appResult = new HashMap<>(16);
        List<BuildResult> appSuccessResult = Collections.synchronizedList(new ArrayList<>());
        List<BuildResult> appFailedResult = Collections.synchronizedList(new ArrayList<>());

        appResult.put(DePaUtil.FAILED, appFailedResult);
        appResult.put(DePaUtil.SUCCESS, appSuccessResult);
        if (results == null) {
            return appResult;
        }
        long buildTimeOut = getBuildTimeOut();
        results.forEach(result -> {
            try {
                // The timeout is in minutes. Because invokeAll returns only completed futures, get
                // returns at once, and an exception thrown inside a task arrives here as an
                // ExecutionException.
                List<BuildResult> list = result.get(buildTimeOut, TimeUnit.MINUTES);
                if (list != null) {
                    list.forEach(r -> {
                        if (r.isSuccess()) {
                            appSuccessResult.add(r);
                        } else {
                            appFailedResult.add(r);
                        }
                    });
                }
            } catch (Exception e) {
                // A failing task yields a single failed BuildResult with only the message set, so
                // the apps of that group are not listed one by one.
                String errMsg = String.format(ResManager.loadKDString("构建App元数据失败：%s", "DeployPackageApp_6", DePaUtil.BOS_MSERVICE_FORM, new Object[0]), getErrorMsg(e));
                BuildResult errResult = new BuildResult();
                errResult.setSuccess(false);
                errResult.setMessage(errMsg);
                appFailedResult.add(errResult);
            }
        });

        return appResult;
    }


    /**
     * 创建应用构建子线程
     *
     */
    private class AppBuilder implements Callable<List<BuildResult>> {

        private List<String> appList;
        private RequestContext requestContext;
        private long time;
        private UpgradeStrategy upgradeStrategy;
        private String appGroup;

        public AppBuilder(List<String> appList, String appGroup, RequestContext rc) {
            this.requestContext = rc;
            this.appList = appList;
            this.appGroup = appGroup;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
            this.upgradeStrategy = upgradeStrategy;
        }

        @Override
        public List<BuildResult> call() throws Exception {
            // Copies the submitting thread's context onto this pool thread before any metadata
            // work starts.
            RequestContext.copyAndSet(requestContext);
            String message = "";
            long start = System.currentTimeMillis();
            // Delay, in milliseconds, between the start time set by rebuildAllAppMeta and this
            // task actually starting.
            long wait = start - time;
            // Set once for the whole group and removed after the loop, so it applies to every app
            // this task rebuilds on this thread.
            ThreadCache.put("AppMetaDao.querySubApp.ignoreExtApp", "true");
            //构建此组应用的结果集
            List<BuildResult> result = new ArrayList<>(10);
            int i = 0;
            for (String number : appList) {
                boolean success = true;
                long ts = System.currentTimeMillis();
                long cost = 0;
                // Failures are caught per app, so one bad app does not stop the rest of the group.
                try {
                    setEnvContext("bos", number, number, "rebuildRuntimeAppMetaByNumber", "MetadataDao");
                    // 重建应用元数据
                    DeployPackageApp.this.rebuildRuntimeAppMetaByNumber(number, this.appGroup, upgradeStrategy);
                    cost = System.currentTimeMillis() - ts;

                    message = String.format(ResManager.loadKDString("构建应用【%1$s】元数据成功！cost: %2$s ms", "DeployPackageApp_0", DePaUtil.BOS_MSERVICE_FORM, new Object[0]),
                            number, cost);
                } catch (Exception e) {
                    success = false;
                    String err = DeployPackageApp.this.getErrorMsg(e);
                    cost = System.currentTimeMillis() - ts;
                    message = String.format(ResManager.loadKDString("构建应用【%1$s】元数据失败：cost: %2$s ms, %3$s", "DeployPackageApp_1", DePaUtil.BOS_MSERVICE_FORM, new Object[0]),
                            number, cost, err);
                }
                // Only the first result carries the wait, so summing wait over all results counts
                // each task's queue delay once.
                if (i == 0) {
                    result.add(new BuildResult(number, number, null, RebuildMetaType.app, wait, success, 1, message, cost));
                } else {
                    result.add(new BuildResult(number, number, null, RebuildMetaType.app, 0L, success, 1, message, cost));
                }
                i++;
            }
            ThreadCache.remove("AppMetaDao.querySubApp.ignoreExtApp");
            return result;
        }

        /**
         * 设置 EnvContext
         */
        private void setEnvContext(String appId, String formId, String formname, String method, String opKey) {
            // These values are overwritten for every app, so they describe the app currently being
            // rebuilt on this thread.
            EnvContext.thread().set("appId", appId);
            EnvContext.thread().set("formId", formId);
            EnvContext.thread().set("formname", formname);
            EnvContext.thread().set("methodName", method); //调用方法
            EnvContext.thread().set("opkey", opKey);
        }


    }

    /**
     * 获取处理超时时间
     *
     * @return long
     */
    private long getBuildTimeOut() {
        // The property is read on every call. A non-numeric value throws NumberFormatException
        // outside handleBuildResult's per-future catch, so the wave loop's catch turns it into a
        // KDException.
        int timeout = 120;
        String buildTimeout = System.getProperty("build.timeout");
        if (!StringUtils.isEmpty(buildTimeout)) {
            timeout = Integer.parseInt(buildTimeout);
        }
        return timeout;
    }

    /**
     * 获取错误堆栈信息
     *
     * @param e 异常
     * @return java.lang.String
     */
    private String getErrorMsg(Exception e) {
        String err = e.getMessage();
        if (StringUtils.isBlank(err)) {
            err = ExceptionUtils.getExceptionStackTraceMessage(e);
        }
        return err;
    }

    /**
     * 获取最大线程数
     *
     * @return int
     */
    private int getMaxThreads() {
        // A MAX_Threads of 0 is treated as 1, which keeps the wave count from dividing by zero and
        // the wave loop from stepping by zero.
        return DePaUtil.MAX_Threads == 0 ? 1 : DePaUtil.MAX_Threads;
    }

    public UpgradeStrategy getUpgradeStrategy() {
        return upgradeStrategy;
    }

    /**
     * Affects only later rebuildAllAppMeta calls, because the reader and each AppBuilder take the
     * strategy when that method creates them.
     */
    public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
        this.upgradeStrategy = upgradeStrategy;
    }


}
