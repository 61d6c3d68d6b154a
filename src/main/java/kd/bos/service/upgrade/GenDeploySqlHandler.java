/*
 * Starts a background job that turns DM packages into SQL files without deploying them, then zips
 * the output. genDeploySql validates the params map and normalises the version. It then sets a
 * 30-second per-account marker in a distributed cache, creates a temp folder, queues
 * GenDeploySqlRunnable and returns at once with the future zip path. The runnable calls
 * MQDeployServiceImpl.deployDM once per DM url, in trans-SQL-only mode and into that folder. It
 * then zips the folder into a file beside it and deletes the folder when zipping succeeded.
 */
package kd.bos.service.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.threads.ThreadPools;

public class GenDeploySqlHandler {
    /**
     * log
     */
    private static final Log log = LogFactory.getLog(GenDeploySqlHandler.class);

    private static final String PARAMS = "params";
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String DMURLS = "dmurls";

    /**
     * Has a single worker thread, so jobs from all accounts run one after another in submission
     * order.
     */
    private static ExecutorService genDpSqlEs = ThreadPools.newExecutorService("MQDeployServiceImpl-GenSql-Thread", 1);

    private static final String GEN_SQL_LOCK_REGION = "GEN_SQL_LOCK";
    //缓存 key名称
    private static final String START_TASK = "GenDeploySqlHandler-startTask";
    //缓存存入的数据 value
    private static final String LOCK_VAL = "1";

    //锁时间,单位:s
    private static final int LOCK_TIME_OUT = 30;

    /**
     * Holds the per-account submission markers; their expiry, not the end of the job, is what
     * releases them.
     */
    private static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(GEN_SQL_LOCK_REGION, //
                    new DistributeCacheHAPolicy());

    protected GenDeploySqlHandler() {
    }

    /**
     * Returns a map with success and message, and failures return early with success false. The
     * caller's params map is changed in place: ver is replaced by its normalised form and a new id
     * is added.
     */
    protected Map<String, Object> genDeploySql(Map<String, Object> params) {
        log.info("receive request ，params:" + SerializationUtils.toJsonString(params));
        Map<String, Object> result = new HashMap<>(2);
        boolean success = true;
        Map<String, Object> param = (Map<String, Object>) params.get(PARAMS);
        if (param == null) {
            result.put(SUCCESS, false);
            result.put(MESSAGE, ResManager.loadKDString("请求格式非法，未找到params","MQDeployServiceImpl_25",BOS_MSERVICE_FORM,new Object[0] ));
            return result;
        }
        List<String> dmUrls = (List<String>) param.get(DMURLS);
        if (dmUrls == null || dmUrls.isEmpty()) {
            result.put(SUCCESS, false);
            result.put(MESSAGE, " dmurls cant be null or empty !");
            return result;
        }

        String ver = (String) param.get("ver");
        // The raw version is kept and passed on as the inner full version, while the normalised
        // one becomes the full version of every DeployParam.
        String fullVer = ver;
        ver = formatFullVer(ver);
        param.put("ver", ver);
        // This id serves as the task id in the deploy log and in every DeployParam of the job.
        long id = DB.genGlobalLongId();
        param.put("id", id);
        DeployLog.info(id, ver, DeployCategory.Package, String.format("taskId:%s begin GenDeploySql runnable!",id));
        String path="";
        try {
            //加锁，判断任务是否启动，并缓存
            String lock=(String) cache.get(String.format("%s_%s", START_TASK, RequestContext.get().getAccountId()));
            if (lock != null) {
                //已经提交过，返回提示
                result.put(SUCCESS,  false);
                result.put(MESSAGE, ResManager.loadKDString("30秒内只允许提交一个任务，需间隔30秒后再提交新任务，请先查看之前提交的任务是否完成。","GenDeploySqlHandler_1", BOS_MSERVICE_FORM,new Object[0] ));
                return result;
            }

            // The marker is written before the temp folder is created, so a later failure in this
            // try still blocks the account until the marker expires.
            cache.put(String.format("%s_%s", START_TASK, RequestContext.get().getAccountId()), LOCK_VAL, LOCK_TIME_OUT);

            // The output folder is transSql inside a fresh temp folder. The reply names this path
            // plus .zip because zipTransFile writes transSql.zip next to the folder.
            path=MQDeployServiceImpl.createTempDir("genTransSql-" + System.currentTimeMillis() + "-").getAbsolutePath() + File.separator + "transSql";

            MQDeployServiceImpl.createTempDirMD5(new File(path));
            // Queued only after the folder exists; the reply does not wait for the work to finish.
            genDpSqlEs.execute(new GenDeploySqlRunnable(dmUrls, id, ver, fullVer, path));

        } catch (Exception e) {
            String msg = " genSql error fail to create tmp dir or fail to start runnable ";
            log.error(msg, e);
            result.put(SUCCESS, false);
            result.put(MESSAGE, msg);
            return result;
        }
        result.put(SUCCESS, success);
        String msg=String.format(ResManager.loadKDString("实例[%1$s]已开始处理，后台完成转换后将存入以下路径：%2$s","GenDeploySqlHandler_0", BOS_MSERVICE_FORM,new Object[0] ),Instance.getInstanceId(),path+".zip");
        result.put(MESSAGE, msg);
        return result;
    }

    /**
     * Keeps the first three version segments, using 0 when the second or third is missing.
     */
    private String formatFullVer(String fullVer) {
        String ver = "";
        if (StringUtils.isNotBlank(fullVer)) {
            String[] verStrs = fullVer.split("\\.");
            String iteration = "0";
            if (verStrs.length > 2) {
                iteration = verStrs[2];
            }
            ver = String.format("%s.%s.%s", verStrs[0], verStrs.length > 1 ? verStrs[1] : "0", iteration);
        }
        return ver;
    }

    /**
     * Runs one job on the executor thread. Each DM url becomes a DeployParam with empty app ids
     * and transSqlOnly set, all sharing the task id, versions and temp folder, so deployDM writes
     * SQL there.
     */
    private static class GenDeploySqlRunnable implements Runnable {

        private final Log log = LogFactory.getLog(GenDeploySqlRunnable.class);

        private List<String> dmUrls;
        private Long id;
        private String ver;
        private String fullVer;
        private String tempDir;

        public GenDeploySqlRunnable(List<String> dmUrls, Long id, String ver, String fullVer, String tempDir) {
            this.dmUrls = dmUrls;
            this.id = id;
            this.ver = ver;
            this.fullVer = fullVer;
            this.tempDir = tempDir;
        }

        @Override
        public void run() {
            try {
                MQDeployServiceImpl deployService = new MQDeployServiceImpl();
                log.info(String.format(" start genDeploySql task id:%s ", id));
                long ts = System.currentTimeMillis();
                for (String dmUrl : dmUrls) {
                    DeployParam deployParam = new DeployParam();
                    deployParam.setAppIds("");
                    deployParam.setTaskId(id);
                    deployParam.setFullVer(ver);
                    deployParam.setInnerFullVer(fullVer);
                    deployParam.setDmUrl(dmUrl);
                    deployParam.setTransSqlOnly(true);
                    deployParam.setTempDir(tempDir);
                    deployService.deployDM(deployParam);
                }
                zipTransFile(tempDir);
                log.info(String.format(" end genDeploySql task id:%s  cost:%s ms", id,
                        System.currentTimeMillis() - ts));
            } catch (Exception e) {
                // Any exception ends the whole job and is only logged: later DM urls are skipped
                // and no zip is made.
                log.error("genDeploySql  error ", e);
            }
        }

        /**
         * zip translated  sql file
         */
        private void zipTransFile(String tempDir) {
            // Cuts the path after its last separator and appends transSql.zip, so /tmp/a/transSql
            // gives /tmp/a/transSql.zip.
            String zipFilePath = tempDir.substring(0, tempDir.lastIndexOf(File.separator) + 1) + "transSql.zip";

            File file = new File(tempDir);
            // An empty folder is only logged and is still zipped. requireNonNull throws if the
            // path is not a readable directory.
            if (Objects.requireNonNull(file.listFiles()).length == 0) {
                log.info(" none sql file will be executed !");
            }
            boolean zipSuccess = true;
            try {
                zipSuccess = zipDirectory(tempDir, zipFilePath);
            } catch (IOException e) {
                zipSuccess = false;
                log.error("zip translated sql file error：", e);
            }
            // The source folder is deleted only when every entry was written, so after a failed
            // zip the SQL files stay in place.
            if (zipSuccess) {
                //delete original path
                try {
                    deleteFile(new File(tempDir));
                    log.info("delete temp sql file finish!");
                } catch (Exception e) {
                    log.error("delete temp sql file error ", e);
                }
            }

            log.info(zipSuccess ? " zip success  transSQLFileZip -> " + zipFilePath : " zip failed, check transSQLFileDir -> " + tempDir);
        }

        /**
         * zip dir
         */
        private boolean zipDirectory(String sourceDirPath, String zipFilePath) throws IOException {

            // Walks the tree and names each entry by its path relative to the source, so the root
            // itself yields an empty name. Directories get a trailing separator. A failing entry
            // is logged and clears the flag while the walk goes on, so the result is false when
            // any single entry failed.
            Path sourceDir = Paths.get(sourceDirPath);
            if (!Files.exists(sourceDir)) {
                throw new IOException("sourceDirPath not exists ! path: " + sourceDirPath);
            }
            AtomicBoolean zipSuccess = new AtomicBoolean(true);
            try (FileOutputStream fos = new FileOutputStream(zipFilePath);
                 ZipOutputStream zipOut = new ZipOutputStream(fos);
                 Stream<Path> paths = Files.walk(sourceDir)) {
                paths
                        .forEach(path -> {
                            try {
                                String entryName = sourceDir.relativize(path).toString();
                                if (Files.isDirectory(path)) {
                                    zipOut.putNextEntry(new ZipEntry(entryName + File.separator));
                                    zipOut.closeEntry();
                                } else {
                                    zipOut.putNextEntry(new ZipEntry(entryName));
                                    Files.copy(path, zipOut);
                                    zipOut.closeEntry();
                                }
                            } catch (IOException e) {
                                log.error("zip file error ! path : " + path, e);
                                zipSuccess.set(false);
                            }
                        });
            }

            return zipSuccess.get();
        }

        /**
         * recursive delete file or dir
         */
        private void deleteFile(File file) {
            // Children are removed before their directory, because File.delete does not remove a
            // directory that still has contents.
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        this.deleteFile(files[i]);
                    }
                    file.delete();
                }
            }
        }
    }

}
