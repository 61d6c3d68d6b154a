/*
 * Rebuilds database tables for upgraded form metadata in parallel on a shared thread pool, before
 * the main upgrade step. The record list is cut into fixed-size batches, and each batch becomes an
 * AlterTableRunnable that runs on the pool. Every runnable reads the design and runtime entity
 * metadata for the records whose form id equals their main-entity id, and returns one
 * AlterTableResult per record. The caller waits for all batches, then writes the successes and
 * failures to the deploy log and to the upgrade context's result.
 */
package kd.bos.service.upgrade.process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.PreUpgradeFormmetaDaoPlugin;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.cache.PreUpgradeRebuildDymRecord;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 预升级异步建表
 */
public class PreUpgradeAlterTable {

    /**
     * The nested task class is static and cannot reach printInfoLog or printErrorLog, so worker
     * threads log through this logger; their outcomes reach the deploy log only through
     * buildResult.
     */
    private static final Log log = LogFactory.getLog(PreUpgradeAlterTable.class);
    /**
     * Pool size: the system property, else the processor count, read when the shared pool is
     * created in the static block; the listener re-reads the property with a default of 8 and
     * replaces the pool with one of that size.
     */
    private static int MAX_Threads = Integer.parseInt(System.getProperty(PreUpgradeAlterTable.rebuild_thread_core,
            String.valueOf(Runtime.getRuntime().availableProcessors())));
    private static final String rebuild_thread_core = "rebuild.thread.core";
    private static final String DEPA_BUILDER_BATCH_SIZE = "depa.builder.batch.size";

    /**
     * 单线程预升级重建单据批次，默认配置是6
     */
    private static int BATCH_SIZE = Integer.parseInt(System.getProperty(DEPA_BUILDER_BATCH_SIZE, "6"));

    /**
     * One pool per JVM, shared by every instance, so concurrent upgrades compete for the same
     * threads.
     */
    private static volatile ExecutorService es;

    static {
        ConfigurationUtil.observeChange(rebuild_thread_core, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                MAX_Threads = Integer.parseInt(System.getProperty(rebuild_thread_core, "8"));
                // Tasks already handed to the old pool still run; it ends when they are done.
                ExecutorService old = es;
                es = ThreadPools.newExecutorService("preUpgradeAlterTablePool", MAX_Threads);
                old.shutdown();
            }
        });

        ConfigurationUtil.observeChange(DEPA_BUILDER_BATCH_SIZE, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                BATCH_SIZE = Integer.parseInt(System.getProperty(DEPA_BUILDER_BATCH_SIZE, "6"));
            }
        });
        es = ThreadPools.newExecutorService("preUpgradeAlterTablePool", MAX_Threads);
    }

    private final UpgradeContext context;
    private final List<PreUpgradeRebuildDymRecord> rebuildDymRecords;

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    public PreUpgradeAlterTable(List<PreUpgradeRebuildDymRecord> rebuildDymRecords, UpgradeContext context) {
        this.rebuildDymRecords = rebuildDymRecords;
        this.context = context;
    }

    /**
     * 建表
     */
    public void alterTableAsync() {
        // Returning early also keeps the batch arithmetic below from running on an empty list.
        if (rebuildDymRecords == null || rebuildDymRecords.isEmpty()) {
            printInfoLog("formIds is empty, stop alter table async");
            return;
        }

        // 计算主表是需要重建的表单
        computeAlterTable();
        long start = System.currentTimeMillis();

        // 分批查询，按批次提交
        // 计算批次
        int batch = rebuildDymRecords.size() / BATCH_SIZE;
        int remainder = rebuildDymRecords.size() % BATCH_SIZE;
        if (remainder != 0) {
            batch++;
        }

        List<AlterTableRunnable> tasks = new ArrayList<>(batch);
        for (int i = 0; i < batch; i++) {
            int startIndex = i * BATCH_SIZE;
            int endIndex = startIndex + BATCH_SIZE;
            if (endIndex > rebuildDymRecords.size()) {
                endIndex = rebuildDymRecords.size();
            }
            // subList is a view over the shared list, so the list must not be structurally
            // modified while the tasks run.
            List<PreUpgradeRebuildDymRecord> subList = rebuildDymRecords.subList(startIndex, endIndex);
            // The caller's RequestContext is captured here so each worker can install a copy
            // before touching metadata.
            tasks.add(new AlterTableRunnable(subList, RequestContext.get(), context));
        }

        try {
            // invokeAll waits at most the build timeout for every task, cancels those still
            // running and returns the futures in task order; an interrupt here skips all results.
            long timeOut = getBuildTimeOut();
            List<Future<List<AlterTableResult>>> result = es.invokeAll(tasks, timeOut, TimeUnit.MINUTES);
            result.forEach(future -> {
                try {
                    // A failure or cancellation of one batch is logged and the loop moves on, so
                    // the results of the other batches are still reported.
                    List<AlterTableResult> alterTableResults = future.get(timeOut, TimeUnit.MINUTES);
                    buildResult(alterTableResults);
                } catch (InterruptedException | ExecutionException | TimeoutException | CancellationException e) {
                    printErrorLog("preUpgrade alter table error", e);
                }
            });
        } catch (InterruptedException e) {
            printErrorLog("preUpgrade alter table error", e);
        }

        long end = System.currentTimeMillis();
        printInfoLog(String.format(ResManager.loadKDString("元数据异步建表完成，耗时：%s",
                "PreUpgradeAlterTable_2", BOS_MSERVICE_FORM), (end - start)));
    }

    /**
     * Successful form numbers are logged together as one info line. Each failure is logged on its
     * own with a null throwable, because its message already carries the stack trace. Through
     * printErrorLog, failures become warnings on the context result, not errors.
     */
    private void buildResult(List<AlterTableResult> alterTableResults) {
        List<String> success = new ArrayList<>(alterTableResults.size());
        List<AlterTableResult> error = new ArrayList<>(alterTableResults.size());
        alterTableResults.forEach(alterResult -> {
            if (alterResult.isSuccess()) {
                success.add(alterResult.getFormId());
            } else {
                error.add(alterResult);
            }
        });

        String successMsg = String.format("preUpgrade formId : %s, alter table success", success);
        printInfoLog(successMsg);
        for (AlterTableResult result : error) {
            printErrorLog(result.getMessage(), null);
        }
    }

    // 计算需要预升级建表的表单
    private void computeAlterTable() {
        // Only counts and logs the distinct form numbers of records whose id equals their
        // entityId; the list itself is left unchanged, and the tasks apply the same test again.
        long start = System.currentTimeMillis();
        Set<String> numbers = new HashSet<>(rebuildDymRecords.size());
        for (PreUpgradeRebuildDymRecord rebuildDymRecord : rebuildDymRecords) {
            String id = rebuildDymRecord.getId();
            String entityId = rebuildDymRecord.getEntityId();
            // 表单本身 dym ID == 表单主实体 dym ID
            if (!StringUtils.equals(id, entityId)) {
                continue;
            }
            String number = rebuildDymRecord.getNumber();
            numbers.add(number);
        }
        long end = System.currentTimeMillis();
        String message = String.format(ResManager.loadKDString("计算需要执行建表的元数据，共%1$s个，耗时：%2$s",
                "PreUpgradeAlterTable_0", BOS_MSERVICE_FORM), numbers.size(), (end - start));
        printInfoLog(message);
        printInfoLog(ResManager.loadKDString("开始执行元数据异步建表", "PreUpgradeAlterTable_1",
                BOS_MSERVICE_FORM));
    }

    /**
     * 建表任务
     */
    static class AlterTableRunnable implements Callable<List<AlterTableResult>> {

        private final List<PreUpgradeRebuildDymRecord> rebuildDymRecords;
        private final RequestContext context;
        private final UpgradeContext upgradeContext;

        public AlterTableRunnable(List<PreUpgradeRebuildDymRecord> rebuildDymRecords, RequestContext context,
                                  UpgradeContext upgradeContext) {
            this.rebuildDymRecords = rebuildDymRecords;
            this.context = context;
            this.upgradeContext = upgradeContext;
        }

        @Override
        public List<AlterTableResult> call() {
            // Installs a copy of the caller's request context on this pool thread before any
            // metadata is read.
            RequestContext.copyAndSet(this.context);
            List<AlterTableResult> results = new ArrayList<>(rebuildDymRecords.size());
            for (PreUpgradeRebuildDymRecord record : rebuildDymRecords) {
                String number = record.getNumber();
                String id = record.getId();
                String entityId = record.getEntityId();
                // 表单本身 dym ID == 表单主实体 dym ID
                if (!StringUtils.equals(id, entityId)) {
                    continue;
                }

                AlterTableResult result = new AlterTableResult();
                result.setFormId(number);

                // A new plugin per record, so no form metadata set on it carries over to the next
                // record.
                PreUpgradeFormmetaDaoPlugin plugin = new PreUpgradeFormmetaDaoPlugin(true);
                try {
                    // 转为formMetadata
                    FormMetadata formMetadata = new FormMetadata();
                    formMetadata.setId(id);
                    formMetadata.setEntityId(entityId);
                    // The design-form entity type is resolved for the current upgrade strategy,
                    // then the design metadata is read by the form id to fill isv, model type and
                    // key.
                    IDataEntityType dataEntityType = UpgradeHelper.getDataEntityType(
                            OrmUtils.getDataEntityType(DesignFormMeta.class),
                            upgradeContext.getParam().getUpgradeStrategy());
                    DesignMeta designMeta = (DesignMeta) BusinessDataReader.read(id, dataEntityType, false);
                    String isv = designMeta.getIsv();
                    formMetadata.setIsv(isv);
                    formMetadata.setModelType(designMeta.getModelType());
                    formMetadata.setKey(designMeta.getNumber());

                    // 读取formMetadata主实体
                    EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
                            MetaCategory.Entity);

                    plugin.setFormMeta(formMetadata);
                    // 重构建表
                    plugin.rebuildAndSchemaBuild(formMetadata, entityMetadata);
                    String message = String.format("preUpgrade formId : %s, alter table success", number);
                    result.setMessage(message);
                    log.info(String.format("preUpgrade formId : %s, alter table success", number));
                } catch (Throwable e) {
                    result.setSuccess(false);
                    String stackTraceMessage = DeployLog.getExceptionStackTraceMessage(e);
                    String message = String.format("preUpgrade formId : %s, alter table error, stack: %s", number,
                            stackTraceMessage);
                    result.setMessage(message);
                    log.error(String.format("preUpgrade formId : %s, alter table error", number), e);
                }
                results.add(result);
            }
            return results;
        }
    }

    /**
     * 建表结果
     */
    static class AlterTableResult {

        private String formId;
        /**
         * Defaults to true, and only the task's catch block sets it to false.
         */
        private boolean success = true;

        private String message;

        public AlterTableResult() {
        }

        public AlterTableResult(String formId, boolean success, String message) {
            this.formId = formId;
            this.success = success;
            this.message = message;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * 计算超时时间
     */
    private static long getBuildTimeOut() {
        // Minutes, since the caller uses it with TimeUnit.MINUTES; a non-numeric build.timeout
        // throws NumberFormatException.
        int timeout = 120;
        // 重建超时系统属性
        String buildTimeout = System.getProperty("build.timeout");
        if (!StringUtils.isEmpty(buildTimeout)) {
            timeout = Integer.parseInt(buildTimeout);
        }
        return timeout;
    }

    private void printInfoLog(String content) {
        // A null full version is logged as an empty string.
        String fullVer = context.getParam().getFullVer() == null ? "" : context.getParam().getFullVer();
        DeployLog.info(context.getParam().getTaskId(), fullVer, DeployCategory.Dym, content);
        // Every info line is also added to the context result as info.
        context.getResult().addInfo(content);
    }

    private void printErrorLog(String content, Throwable e) {
        String fullVer = context.getParam().getFullVer() == null ? "" : context.getParam().getFullVer();
        DeployLog.error(context.getParam().getTaskId(), fullVer, DeployCategory.Dym, content, e);
        // Errors here are added as warnings, not errors.
        context.getResult().addWarn(content);
    }
}
