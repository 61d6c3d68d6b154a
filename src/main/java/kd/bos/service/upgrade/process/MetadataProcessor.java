/*
 * Deploys an application's metadata files during an upgrade and then rebuilds the runtime metadata
 * they touched. The entry point, execute, resets the per-run collections and hands off to a hook
 * for the current upgrade phase; the default hooks do nothing. executeDeployMeta walks each dym
 * directory, reads every file, picks a deploy strategy from DeployFactory and runs it, collecting
 * ids to rebuild. rebuildMetas then consumes those ids, so execute must run before both, because
 * the collections are null until then. The id lists are shared by reference with the strategy
 * objects, which may add to them.
 */
package kd.bos.service.upgrade.process;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployParameter;
import kd.bos.metadata.deploy.MetaDeploy;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.core.UpgradePhase;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.preupgrade.deploy.AbstractMetaDeployStrategy;
import kd.bos.service.upgrade.preupgrade.deploy.DeployAppStrategy;
import kd.bos.service.upgrade.preupgrade.deploy.DeployCommonStrategy;
import kd.bos.service.upgrade.preupgrade.deploy.DeployFactory;
import kd.bos.service.upgrade.preupgrade.deploy.DeployMetaStrategy;
import kd.bos.service.upgrade.preupgrade.deploy.IDeployStrategy;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.jetbrains.annotations.NotNull;

abstract class MetadataProcessor {

    private static final String ZH_CN = "zh_CN";
    private static final String ERROR = "error";
    protected static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static String DEPLOY_ERROR_REBUILD_FAILE = "deploy.error.rebuildfail";
    private static final String DEPLOY_OUTPUT_NOT_EXECUTE_LOG = "deploy.output.not.execute.log";
    /**
     * Read once from a system property and defaulting to false; when true, a DeployMetaStrategy's
     * own message is written to the deploy log instead of being left out.
     */
    protected static boolean deployOutPutNotExecuteLog = Boolean.parseBoolean(
        System.getProperty(DEPLOY_OUTPUT_NOT_EXECUTE_LOG, "false"));

    private static final String FAILED = "failed";

    /**
     * Filled with the non-null results of DeployMetaStrategy deployments and passed as the
     * metadata part of the rebuild.
     */
    private List<String> rebuildMetaIds;
    /**
     * A set, so app ids returned by several DeployAppStrategy runs are only rebuilt once.
     */
    private Set<String> rebuildAppMetaIds;
    /**
     * Handed by reference to every DeployMetaStrategy, which may add to it; this class only
     * creates and exposes it.
     */
    private List<String> numChangedList;
    /**
     * Created once in the constructor and, unlike the collections above, not reset by execute.
     */
    private List<DeployMetadata> deployMetaList;

    static {
        // The listener ignores newValue and re-reads the system property, so the flag only changes
        // if that property itself has changed.
        ConfigurationUtil.observeChange(
            DEPLOY_OUTPUT_NOT_EXECUTE_LOG,
            new ConfigurationChangeListener() {
                @Override
                public void onChange(Object key, Object newValue) {
                    deployOutPutNotExecuteLog = Boolean.parseBoolean(
                        System.getProperty(DEPLOY_OUTPUT_NOT_EXECUTE_LOG, "false"));
                }
            });
    }

    public List<String> getRebuildMetaIds() {
        return rebuildMetaIds;
    }

    public Set<String> getRebuildAppMetaIds() {
        return rebuildAppMetaIds;
    }

    public List<String> getNumChangedList() {
        return numChangedList;
    }

    public List<DeployMetadata> getDeployMetaList() {
        return deployMetaList;
    }

    public UpgradeContext getContext() {
        return context;
    }

    protected final UpgradeContext context;
    private MetaRebuilder metaRebuilder;

    /**
     * Unset gives false, because Boolean.parseBoolean(null) is false; it is read once at class
     * load and decides whether a failed rebuild is an error or a warning.
     */
    protected static boolean rebuildFailErrorLevel =
        Boolean.parseBoolean(System.getProperty(DEPLOY_ERROR_REBUILD_FAILE));

    public MetadataProcessor(UpgradeContext context) {
        this.context = context;
        this.deployMetaList = new ArrayList<>(10);

        // Built once per processor from the app group and upgrade strategy, and used only by
        // queryMetaVersions.
        this.metaRebuilder =
                new MetaRebuilder(this.context.getParam().getAppGroup(), this.context.getParam()
                        .getUpgradeStrategy());
    }

    /**
     * Fresh collections on every call keep ids collected for one app from leaking into the rebuild
     * of the next.
     */
    public void execute(DeployAppInfo appInfo) {
        this.rebuildMetaIds = new ArrayList<>(10);
        this.rebuildAppMetaIds = new HashSet<>(10);
        this.numChangedList = new ArrayList<>(10);
        switch (context.getUpgradePhase()) {
            case PRE_UPGRADE:
                processPreUpgrade(appInfo);
                break;
            case UPGRADE:
                processUpgrade(appInfo);
                break;
            case COMPLETED:
                processFinalize(appInfo);
                break;
            default:
                // Any phase other than the three handled ones fails fast instead of silently
                // skipping deployment.
                throw new IllegalArgumentException(
                        "BlueGreenMetadataProcessor unsupported UpgradePhase: "
                                + this.context.getUpgradePhase().name());
        }

    }


    protected void processPreUpgrade(DeployAppInfo appInfo) {


    }

    protected void processUpgrade(DeployAppInfo appInfo) {


    }

    protected void processFinalize(DeployAppInfo appInfo) {


    }

    /**
     * 执行appInfo中元数据部署
     *
     * @param appInfo
     */
    protected void executeDeployMeta(DeployAppInfo appInfo) {
        String fullVer = appInfo.getDeployInfo().getFullVer();
        List<String> metaFileList = appInfo.getMetaFileList();

        // An app without metadata files only logs and returns, so no progress value is set for it.
        if (metaFileList.isEmpty()) {
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, String.format(
                    ResManager.loadKDString("应用 %s下无元数据文件，退出部署元数据.",
                            "DeployDataModel_9", BOS_MSERVICE_FORM), appInfo.getName()));
            return;
        }
        // Versions are queried once per app, and the same map is shared by every
        // DeployMetaStrategy created below.
        Map<String, Long> map = queryMetaVersions(appInfo, fullVer);

        int i = 0;
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, String.format(
                ResManager.loadKDString("开始部署dym, appgroup：%s.",
                        "DeployDataModel_11", BOS_MSERVICE_FORM), this.context.getParam()
                        .getAppGroup()));
        // Only directories are deployed; a plain file entry is skipped but still counts toward
        // progress.
        for (String dymPath : metaFileList) {
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
                        String.format("dym path : %s begin ... ", dymPath));
            File path = new File(dymPath);
            if (path.isDirectory()) {
                String[] files = path.list();
                if (files == null) {
                    // path.list() returns null on an I/O error; such an entry deploys nothing but
                    // still advances i in the progress step below.
                    files = new String[0];
                }
                for (String fileName : files) {
                    // Before each file, a result of 2 is turned into 1, while a 0 left by an
                    // earlier failure stays 0.
                    if (appInfo.getResult() == 2) {
                        appInfo.setResult(1);
                    }
                    // 部署失败后继续部署
                    String fullPath = dymPath + File.separatorChar + fileName;
                    // Catching Throwable per file lets one broken file mark the app and its deploy
                    // info as failed while the remaining files are still deployed.
                    try {
                        byte[] contentByte = readerDym(fullPath);
                        // The text is decoded as UTF-8 for deploy, while the raw bytes are kept
                        // for common strategies and prep data.
                        String content = new String(contentByte, "UTF-8");
                        boolean needExecute = true;
                        String msg = String.format("dym file : %s finish! ", fileName);
                        IDeployStrategy<?> deployStrategy =
                                getDeployStrategy(fileName, appInfo, contentByte, map);
                        // A file with no strategy goes to savePrepData, which only acts in
                        // PRE_UPGRADE, and produces no info message.
                        if (deployStrategy == null) {
                            savePrepData(appInfo, fileName, contentByte, content);
                        } else {
                            Object deployResult = deployStrategy.deploy(content);
                            // The exact class is compared, so subclasses of these strategies do
                            // not feed the rebuild lists; an app strategy's result is cast to a
                            // list of ids.
                            if (deployStrategy.getClass() == DeployAppStrategy.class) {
                                this.rebuildAppMetaIds.addAll((List<String>) deployResult);
                            }
                            if (deployStrategy.getClass() == DeployMetaStrategy.class) {
                                if (deployResult != null) {
                                    this.rebuildMetaIds.add((String) deployResult);
                                }
                                // A non-null message from the metadata strategy replaces the
                                // finish text and suppresses the log line unless
                                // deployOutPutNotExecuteLog is set, yet it is always added to the
                                // context result.
                                if (((DeployMetaStrategy) deployStrategy).getMessage() != null) {
                                    msg = ((DeployMetaStrategy) deployStrategy).getMessage();
                                    needExecute = false;
                                }
                            }
                            if (needExecute || deployOutPutNotExecuteLog) {
                                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
                                        msg);
                            }
                            this.context.getResult().addInfo(msg);
                        }
                    } catch (Throwable e) {
                        appInfo.setResult(0);
                        appInfo.getDeployInfo().setResult('0');
                        String msg =
                                String.format("deploy error dym file : %s, stack : %s", fileName,
                                        DeployLog.getExceptionStackTraceMessage(e));
                        DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Dym, msg, e);
                        this.context.getResult().addError(msg);
                    }

                }
            }
            i++;

            // Progress is the share of paths done at scale 10: with 4 paths, after the second i is
            // 2 and 2/4 gives 0.5000000000 using HALF_EVEN.
            appInfo.setMetaProgVal(new BigDecimal(i).divide(
                    new BigDecimal(metaFileList.size()),
                    10, RoundingMode.HALF_EVEN));
            // The overall state is taken from the deploy info's progress value, which is not
            // computed in this method.
            this.context.getDeployState().setProgress(appInfo.getDeployInfo().getProgVal());
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
                    String.format("dym path : %s finish! ", dymPath));
        }
    }

    private IDeployStrategy<?> getDeployStrategy(String fileName, DeployAppInfo appInfo,
            byte[] contentByte, Map<String, Long> map) {
        // The factory picks the strategy from the file name and phase; the setters below are
        // applied by instanceof, so one strategy can receive several groups of them.
        IDeployStrategy<?> deploy = DeployFactory.createDeploy(fileName, this.context.getUpgradePhase());
        if (deploy instanceof AbstractMetaDeployStrategy) {
            ((AbstractMetaDeployStrategy) deploy).setUpgradeStrategy(context.getParam().getUpgradeStrategy());
            ((AbstractMetaDeployStrategy) deploy).setAppInfo(appInfo);
            ((AbstractMetaDeployStrategy) deploy).setFileName(fileName);
        }
        if (deploy instanceof DeployCommonStrategy) {
            ((DeployCommonStrategy) deploy).setContentByte(contentByte);
        }
        // The version map and numChangedList are passed by reference, so changes the strategy
        // makes are seen here.
        if (deploy instanceof DeployMetaStrategy) {
            ((DeployMetaStrategy) deploy).setVersionMap(map);
            ((DeployMetaStrategy) deploy).setNumChangedList(numChangedList);
        }

        return deploy;
    }

    private void savePrepData(DeployAppInfo appInfo, String fileName, byte[] contentByte,
            String content) {
        // Prep data is recorded only in the pre-upgrade phase; in other phases files without a
        // strategy are ignored.
        if (this.context.getUpgradePhase() == UpgradePhase.PRE_UPGRADE) {
            PrepDataHandler prepDataHandler = new PrepDataHandler(appInfo, fileName,
                    contentByte, content, this.context.getUpgradeId(),
                    this.context.getParam().getTaskId());
            prepDataHandler.execute();
        }
    }

    /**
     * 重建元数据
     *
     * @param appInfo
     */
    protected void rebuildMetas(DeployAppInfo appInfo) {
        // 重建所有修改过的元数据
        MetadataServiceImpl metaImpl = new MetadataServiceImpl();
        // Depends on the id collections filled by executeDeployMeta in the same execute call.
        metaImpl.setUpgradeStrategy(this.context.getParam().getUpgradeStrategy());

        // An empty default means that when nothing was collected, the result loop finds no entries
        // and the rebuild counts as successful.
        Map<String, Object> rebuildResult = new ConcurrentHashMap<>();
        if (this.rebuildMetaIds.size() > 0 || this.rebuildAppMetaIds.size() > 0) {
            // 重建元数据
            rebuildResult = metaImpl.rebuildRunTimeMetas(appInfo.getName(), this.rebuildAppMetaIds,
                    this.rebuildMetaIds, false);
        }

        // The user app cache is cleared only when something was rebuilt and the strategy is not a
        // PreUpgradeStrategy.
        if (!(this.rebuildMetaIds.isEmpty() && this.rebuildAppMetaIds.isEmpty())
                && !(this.context.getParam().getUpgradeStrategy() instanceof PreUpgradeStrategy)) {
            PermissionServiceHelper.clearAllUserAppCache();
        }

        boolean rebuildSuccess = true;
        // Each entry's value is read as a map whose "failed" key holds a list; one non-empty list
        // marks the whole rebuild as failed.
        for (Map.Entry<String, Object> entry : rebuildResult.entrySet()) {
            Map<String, Object> appResult = (Map<String, Object>) entry.getValue();
            if (appResult.get(FAILED) != null
                    && ((List<String>) appResult.get(FAILED)).size() > 0) {
                rebuildSuccess = false;
            }
        }
        // The message embeds the full rebuild result as pretty-printed JSON, whichever level it is
        // logged at.
        String rebuildMsg = String.format(
                ResManager.loadKDString(
                        "本次重建元数据%1$s, 应用：%2$s, appgroup:%3$s, 重建结果：%4$s", "DeployDataModel_17", BOS_MSERVICE_FORM),
                rebuildSuccess ? ResManager.loadKDString("成功", "DeployDataModel_18", BOS_MSERVICE_FORM)
                        : ResManager.loadKDString("失败", "DeployDataModel_19", BOS_MSERVICE_FORM),
                appInfo.getName(), this.context.getParam().getAppGroup(),
                JSON.toJSONString(rebuildResult, true));
        if (!rebuildSuccess) {
            // A failure becomes an error with a KDException only when the system property sets
            // rebuildFailErrorLevel; otherwise it is a warning.
            if (rebuildFailErrorLevel) {
                this.context.getResult().addError(rebuildMsg);
                DeployLog.error(appInfo.getPkgId(), this.context.getParam().getFullVer(),
                        DeployCategory.Dym, rebuildMsg, new KDException("rebuild fail"));
            } else {
                this.context.getResult().addWarn(rebuildMsg);
                DeployLog.warn(appInfo.getPkgId(), this.context.getParam().getFullVer(),
                        DeployCategory.Dym, rebuildMsg);
            }

        } else {
            DeployLog.info(appInfo.getPkgId(), this.context.getParam().getFullVer(),
                    DeployCategory.Dym, rebuildMsg);
        }
    }

    @NotNull
    protected MetaDeploy createMetaDeploy() {
        // The deploy parameter uses an empty app group rather than the context's app group.
        DeployParameter param = new DeployParameter();
        param.setAppGroup("");
        return new MetaDeploy(param);
    }

    protected void addRollbackTask(DeployMetadata deployNew) {
        // Each call pushes a new MetaRollbackTask onto the context's rollback stack.
        this.context.addRollbackStack(new MetaRollbackTask());

    }

    void performRollback(DeployAppInfo appInfo) {

    }


    /**
     * 加载dym文件内容
     *
     * @param fileName dym 文件绝对路径
     * @throws IOException
     */
    private byte[] readerDym(String fileName) throws IOException {
        // 文件流
        try (InputStream inputStream = new FileInputStream(fileName);) {
            try (ByteArrayOutputStream outStream = new ByteArrayOutputStream();) {
                // Reads in 4 KiB chunks until read returns -1: a 10,000-byte file takes reads of
                // 4096, 4096 and 1808 bytes.
                byte[] data = new byte[1024 * 4];
                int count = -1;
                while ((count = inputStream.read(data, 0, 1024 * 4)) != -1) {
                    outStream.write(data, 0, count);
                }
                data = null;
                byte[] content = outStream.toByteArray();
                outStream.close();
                inputStream.close();
                return content;
            }
        }
    }

    /**
     * 批量查询当前appgroup下元数据的版本
     *
     * @param appInfo
     * @param fullVer
     */
    protected Map<String, Long> queryMetaVersions(DeployAppInfo appInfo, String fullVer) {
        // Wall-clock milliseconds around the query are logged as its cost.
        long start = new Date().getTime();
        Map<String, Long> map = new HashMap<>(1);
        // A blank locale or zh_CN (in any case) uses the default version query; any other locale
        // uses the localized query for that locale.
        if (StringUtils.isBlank(this.context.getParam().getLocaleId())
                || ZH_CN.equalsIgnoreCase(this.context.getParam().getLocaleId())) {
            // 默认查询中文版本
            map = this.metaRebuilder.getMetaVersion(appInfo.getName());
        } else {
            // Both branches replace the initial empty map with the rebuilder's result.
            map = this.metaRebuilder.getMetaLVersion(appInfo.getName(), this.context.getParam().getLocaleId());
        }
        long end = new Date().getTime();
        long cost = end - start;
        // 记录查询耗时
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, String.format(
                ResManager.loadKDString("查询应用%1$s下元数据版本耗时:%2$s.", "DeployDataModel_10", BOS_MSERVICE_FORM),
                appInfo.getName(), cost));
        return map;
    }


}
