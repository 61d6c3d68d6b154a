/*
 * Deploys the metadata files held as prep data that were not handled in the pre-upgrade stage.
 * execute parses each entry's JSON and keeps the first entry for each filename. It splits the kept
 * entries into batches of BATCH_SIZE and hands each batch to a DeployBuilder on a shared thread
 * pool. Each builder picks a deploy strategy by file type and records one DeployFinalResult per
 * deployed file. execute waits for every batch and copies each outcome into the deploy log and the
 * upgrade result, as info or as an error, instead of throwing.
 */
package kd.bos.service.upgrade.process;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.upgrade.predata.PrepData;
import kd.bos.metadata.upgrade.predata.PrepFileType;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.preupgrade.deploy.AbstractMetaDeployStrategy;
import kd.bos.service.upgrade.preupgrade.deploy.DeployCommonStrategy;
import kd.bos.service.upgrade.preupgrade.deploy.DeployFactory;
import kd.bos.threads.ThreadPools;
import kd.sdk.kingscript.lib.crypto.meta.MetaCryptoUtil;

/**
 * 部署非预升级阶段的元数据
 */
public class UpgradeFinalDeploy {
    /**
     * Raw prep entries; each entry's data is a JSON object that is read for filename and content.
     */
    private final List<PrepData> prepDataList;
    private final UpgradeContext context;
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String DEPA_BUILDER_BATCH_SIZE = "depa.builder.batch.size";
    /**
     * Number of entries per task, read once from the system property when the class loads; the
     * default is 6.
     */
    protected static int BATCH_SIZE = Integer.parseInt(System.getProperty(DEPA_BUILDER_BATCH_SIZE, "6"));
    /**
     * Static, so all instances share this six-thread pool, and tasks from concurrent execute calls
     * queue on the same threads.
     */
    private static final ExecutorService executor = ThreadPools.newExecutorService("preUpgradeFinalDeployPool", 6);


    public UpgradeFinalDeploy(List<PrepData> prepDataList, UpgradeContext context) {
        this.prepDataList = prepDataList;
        this.context = context;
    }

    public void execute() {
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Dym, ResManager.loadKDString("开始部署非预升级阶段的元数据", "UpgradeFinalizeProcessor_6", BOS_MSERVICE_FORM));
        long start = System.currentTimeMillis();
        // A single app info with empty ids is built here and passed to every task, so all builders
        // on all threads share this one instance.
        DeployAppInfo appInfo = new DeployAppInfo("", "");
        appInfo.setDeployInfo(new DeployInfo());
        appInfo.setPkgId(context.getParam().getTaskId());
        appInfo.setVer(context.getParam().getFullVer());

        List<Map<String, Object>> duplicateDeploy = duplicateDeploy(this.prepDataList);
        // With nothing to deploy, the method returns before the completion log is written.
        if (duplicateDeploy.isEmpty()) {
            return;
        }
        // Ceiling division into batches: 14 entries with a size of 6 give 2 full batches plus a
        // remainder of 2, so 3 batches covering [0,6), [6,12) and [12,14).
        int batch = duplicateDeploy.size() / BATCH_SIZE;
        int remainder = duplicateDeploy.size() % BATCH_SIZE;
        if (remainder != 0) {
            batch = batch + 1;
        }
        List<DeployBuilder> tasks = new ArrayList<>(batch);

        for (int i = 0; i < batch; i++) {
            int startIndex = i * BATCH_SIZE;
            int endIndex = startIndex + BATCH_SIZE;
            // The clamp only affects the last batch, when the count is not a multiple of
            // BATCH_SIZE.
            if (endIndex > duplicateDeploy.size()) {
                endIndex = duplicateDeploy.size();
            }
            // subList is a view over duplicateDeploy; that list is not changed afterwards, so the
            // views stay valid while the tasks read them.
            List<Map<String, Object>> subList = duplicateDeploy.subList(startIndex, endIndex);
            // The caller's request context is captured on this thread and passed in, so each
            // worker can install it before deploying.
            tasks.add(new DeployBuilder(subList, context, RequestContext.get(), appInfo));
        }

        try {
            // invokeAll waits at most the build timeout for every task, cancels those still
            // running, and the futures are then read in batch order.
            long timeOut = getBuildTimeOut();
            List<Future<List<DeployFinalResult>>> result = executor.invokeAll(tasks, timeOut, TimeUnit.MINUTES);
            result.forEach(future -> {
                try {
                    // A task that threw outside its per-file handling surfaces here as an
                    // ExecutionException, and its whole batch is reported as this single error.
                    List<DeployFinalResult> deployFinalResults = future.get(timeOut, TimeUnit.MINUTES);
                    for(DeployFinalResult deployFinalResult : deployFinalResults){
                        if(deployFinalResult.isSuccess()){
                            printInfoLog(deployFinalResult.getMessage());
                        }else {
                            printErrorLog(deployFinalResult.getMessage(), null);
                        }
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException | CancellationException ex) {
                    printErrorLog(String.format("preUpgrade deploy metadata error, stack: %s", DeployLog.getExceptionStackTraceMessage(ex)), ex);
                }
            });

        } catch (InterruptedException e) {
            // If the thread is interrupted while waiting in invokeAll, none of the per-file
            // outcomes are reported; only this error is logged.
            printErrorLog(String.format("preUpgrade deploy metadata error, stack: %s", DeployLog.getExceptionStackTraceMessage(e)), e);
        }
        long end = System.currentTimeMillis();
        // Elapsed milliseconds since start, covering parsing and all batches.
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Dym, String.format(ResManager.loadKDString("部署非预升级元数据完成，耗时：%s", "UpgradeFinalizeProcessor_8", BOS_MSERVICE_FORM), end - start));
    }

    /**
     * Keeps the first entry for each filename and drops later entries with the same name,
     * including a repeated null name, while preserving first-seen order. Each kept map is tagged
     * under filetype with its PrepFileType, which DeployBuilder reads to choose a strategy.
     */
    private List<Map<String, Object>> duplicateDeploy(List<PrepData> dataList) {
        List<Map<String, Object>> deployList = new ArrayList<>(dataList.size());
        Set<String> fileNames = new HashSet<>(dataList.size());
        for (PrepData prepData : dataList) {
            String data = prepData.getData();
            Map<String, Object> prepMap = SerializationUtils.fromJsonString(data, Map.class);
            String filename = (String) prepMap.get("filename");
            if (fileNames.add(filename)) {
                prepMap.put("filetype", prepData.getPrepFileType());
                deployList.add(prepMap);
            }
        }
        return deployList;
    }

    /**
     * Minutes to wait for each batch result: 120, unless the build.timeout system property is set
     * and non-empty, in which case it is parsed as an int.
     */
    private static long getBuildTimeOut() {
        int timeout = 120;
        String buildTimeout = System.getProperty("build.timeout");
        if (!StringUtils.isEmpty(buildTimeout)) {
            timeout = Integer.parseInt(buildTimeout);
        }
        return timeout;
    }

    private void printInfoLog(String content) {
        // A null full version is logged as an empty string, and the message is also added to the
        // upgrade result.
        String fullVer = context.getParam().getFullVer() == null ? "" : context.getParam().getFullVer();
        DeployLog.info(context.getParam().getTaskId(), fullVer, DeployCategory.Dym, content);
        context.getResult().addInfo(content);
    }

    private void printErrorLog(String content, Throwable e) {
        String fullVer = context.getParam().getFullVer() == null ? "" : context.getParam().getFullVer();
        // The throwable is null for per-file failures, whose stack text is already in the message.
        DeployLog.error(context.getParam().getTaskId(), fullVer, DeployCategory.Dym, content, e);
        context.getResult().addError(content);
    }

    /**
     * Deploys one batch of prep maps on a pool thread and returns one result for each file that
     * had a strategy.
     */
    static class DeployBuilder implements Callable<List<DeployFinalResult>> {
        private final List<Map<String, Object>> prepMapList;
        private final UpgradeContext context;
        private final DeployAppInfo appInfo;
        private final RequestContext requestContext;

        public DeployBuilder(List<Map<String, Object>> prepMapList, UpgradeContext context, RequestContext requestContext, DeployAppInfo appInfo) {
            this.prepMapList = prepMapList;
            this.context = context;
            this.requestContext = requestContext;
            this.appInfo = appInfo;
        }

        @Override
        public List<DeployFinalResult> call() throws Exception {
            // Installs a copy of the caller's request context on this worker thread before any
            // deploy call.
            RequestContext.copyAndSet(requestContext);
            List<DeployFinalResult> results = new ArrayList<>(prepMapList.size());
            for(Map<String, Object> prepMap: prepMapList){
                PrepFileType prepFileType = (PrepFileType) prepMap.get("filetype");
                AbstractMetaDeployStrategy<?> deploy = (AbstractMetaDeployStrategy<?>) DeployFactory.createDeploy(prepFileType);
                // File types without a strategy are skipped and leave no entry in the results.
                if(deploy == null){
                    continue;
                }
                DeployFinalResult deployResult = new DeployFinalResult();
                // The result is added before deploying, so it is returned even when the deploy
                // throws.
                results.add(deployResult);
                String fileName = (String)prepMap.get("filename");
                try {
                    String msg = String.format("dym file : %s finish! ", fileName);
                    deploy.setUpgradeStrategy(this.context.getParam().getUpgradeStrategy());
                    deploy.setAppInfo(appInfo);
                    String content = (String) prepMap.get("content");
                    deploy.setFileName(fileName);
                    // Common strategies also get the raw UTF-8 bytes; a null content throws here
                    // and the catch below records it as a failure.
                    if (deploy instanceof DeployCommonStrategy) {
                        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
                        ((DeployCommonStrategy) deploy).setContentByte(contentBytes);
                        // KSC 文件以加密后的内容部署
                        if (prepFileType == PrepFileType.KSC) {
                            // For KSC files the encrypted bytes replace the plain bytes just set,
                            // while deploy below still receives the plain string.
                            contentBytes = MetaCryptoUtil.encrypt(contentBytes);
                            ((DeployCommonStrategy) deploy).setContentByte(contentBytes);
                        }
                    }
                    Object result = deploy.deploy(content);
                    // Success is assumed first and reversed only when the strategy returns a
                    // MetadataDeployResult that reports failure; any other return value counts as
                    // success.
                    deployResult.setSuccess(true);
                    deployResult.setMessage(msg);
                    if (result instanceof MetadataDeployResult && !((MetadataDeployResult) result).isSuccess()) {
                        deployResult.setSuccess(false);
                        deployResult.setMessage(String.format("deploy error dym file : %s", fileName));
                    }
                } catch (Throwable e) {
                    // Throwable is caught for each file, so one failing file does not stop the
                    // rest of the batch; the stack trace goes into the message.
                    String msg = String.format("deploy error dym file : %s, stack : %s", fileName, DeployLog.getExceptionStackTraceMessage(e));
                    deployResult.setSuccess(false);
                    deployResult.setMessage(msg);
                }
            }
            return results;
        }
    }

    /**
     * Outcome of one file's deployment; the no-argument form starts unsuccessful with a null
     * message until the builder sets both.
     */
    static class DeployFinalResult {
        private boolean success;
        private String message;

        public DeployFinalResult() {
        }

        public DeployFinalResult(boolean success, String message) {
            this.success = success;
            this.message = message;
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
}
