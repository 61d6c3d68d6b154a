/*
 * Holds the shared settings and helpers for the after-deploy rebuild: string keys for the result
 * maps, tuning values read from JVM system properties, and two helpers for the build timeout and
 * error text. All values are read once, when the class loads, so changing a property later has no
 * effect. A non-numeric value makes class initialization fail with NumberFormatException.
 */
package kd.bos.service.upgrade.after;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.ExceptionUtils;

class DePaUtil {

    protected static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    /**
     * Keys of the result map that DeployPackageApp builds. failed and success hold BuildResult
     * lists, count holds the app total, and getCost and rebuildCost hold durations in
     * milliseconds.
     */
    protected static final String FAILED = "failed";
    protected static final String SUCCESS = "success";
    protected static final String COUNT = "count";
    protected static final String GETCOST = "getCost";
    protected static final String REBUILDCOST = "rebuildCost";
    /**
     * Only controls the per-batch progress log lines in DeployPackageApp; the batching itself
     * always happens. Any value other than true, ignoring case, turns the log lines off.
     */
    protected static boolean isSplit = Boolean.parseBoolean(
            System.getProperty("deploy.after.rebuild.split", "true"));
    private static final String DEPA_META_BATCH_SIZE = "depa.meta.batch.size";
    /**
     * 构建元数据批量大小
     */
    protected static int META_BATCH_SIZE = Integer.parseInt(System.getProperty(DEPA_META_BATCH_SIZE, "100"));
    private static final String DEPA_BUILDER_BATCH_SIZE = "depa.builder.batch.size";
    /**
     * 构建应用批量大小
     */
    protected static int BATCH_SIZE = Integer.parseInt(System.getProperty(DEPA_BUILDER_BATCH_SIZE, "6"));
    /**
     * Also sets the size of the shared rebuild thread pool; DeployPackageApp treats 0 as 1 when it
     * groups tasks.
     */
    private static String rebuild_thread_core = "rebuild.thread.core";
    /**
     * 最大线程数，默认8
     */
    protected static int MAX_Threads = Integer.parseInt(System.getProperty(rebuild_thread_core, "8"));
    private static String DEPLOY_TOP_COST_SIZE = "deploy.top.cost.size";
    /**
     * 分析构建元数据耗时TOP顺序
     */
    protected static int TOP_COST_SIZE = Integer.parseInt(System.getProperty(DEPLOY_TOP_COST_SIZE, "20"));

    private static String DEPLOY_TOP_WAIT_COST_SIZE = "deploy.top.wait.cost.size";
    /**
     * 分析构建元数据等待耗时TOP顺序
     */
    protected static int TOP_WAIT_COST_SIZE = Integer.parseInt(System.getProperty(DEPLOY_TOP_WAIT_COST_SIZE, "20"));

    private static String DEPLOY_COST_LOG_ENABLE = "deploy.cost.log.enable";
    /**
     * 是否启用构建耗时日志输出
     */
    protected static boolean enableCostLog = Boolean.parseBoolean(System.getProperty(DEPLOY_COST_LOG_ENABLE, "false"));

    /**
     * 部署重建元数据时，可用服务节点个数
     */
    private static String REBUILD_SERVICE_MAXNODES = "rebuild.service.maxnodes";
    protected static int SERVICE_MAXNODES = Integer.parseInt(System.getProperty(REBUILD_SERVICE_MAXNODES, "3"));

    /**
     * 获取处理超时时间
     *
     * @return long
     */
    protected static long getBuildTimeOut() {
        // A missing or empty build.timeout keeps 120; otherwise the text must parse as an int.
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
    protected static String getErrorMsg(Exception e) {
        // Uses the exception message first and falls back to the full stack trace text when the
        // message is null or blank, so a failure with no message still carries detail.
        String err = e.getMessage();
        if (StringUtils.isBlank(err)) {
            err = ExceptionUtils.getExceptionStackTraceMessage(e);
        }
        return err;
    }

}
