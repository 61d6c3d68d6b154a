/*
 * Runs the preparation step of an upgrade in a fixed order. First it makes sure the deployment,
 * pre-upgrade and gray tables exist, running database upgrade scripts and migrating history where
 * needed. Next it creates the pre-upgrade backup table, copies the original tables into it,
 * processes the upgrade tables and deletes prepared data. Last it works out the result code and
 * saves the deployment info. All progress and timings are logged against the task id and full
 * version from the shared UpgradeContext.
 */
package kd.bos.service.upgrade.process;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.deploy.gray.GrayMetaTableCreator;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeTableProcessor;
import kd.bos.metadata.upgrade.UpgradeTableWriter;
import kd.bos.metadata.upgrade.sync.PreUpgradeTableDataSync;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.UpGradeScript;
import kd.bos.util.ExceptionUtils;

/**
 * 准备阶段
 * <br>
 * 1、升级表的升级检查；
 * <br>
 * 2、表的创建和同步；
 * <br>
 * 3、保存部署信息；
 */
class PrepareProcessor {

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private final UpgradeContext context;

    public PrepareProcessor(UpgradeContext context) {
        this.context = context;
    }

    /**
     * The order is required: table checks come first so that the tables the later steps use
     * already exist. A failure in the checks ends execute before any sync or save.
     */
    public void execute() {
        // 升级表的升级检查
        deployTableUpgrade();
        // 表的创建和同步
        createAndSyncTable();
        // 保存部署信息
        saveDeployInfo();
    }


    /**
     * 对创建表或字段及灰度信息升级
     */
    private void deployTableUpgrade() {
        long taskid = context.getParam().getTaskId();
        String fullVer = context.getParam().getFullVer();
        // Any exception from either check is wrapped in a KDException that carries the package id
        // and stack text, so createAndSyncTable and saveDeployInfo are not reached.
        try {
            // 标准建表处理
            standardCheckTable(taskid, fullVer);
            // 灰度的建表处理
            grayCheckTable(taskid, fullVer);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS,
                    String.format(ResManager.loadKDString("部署数据模型创建表失败(包id:%1$s)，错误信息：%2$s", "MQDeployServiceImpl_1",
                            BOS_MSERVICE_FORM), taskid, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }


    /**
     * 创建预升级表，同步原表中的数据到预升级表中，处理升级表，最后删除预置数据。
     */
    private void createAndSyncTable() {
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
                "begin create backup table");
        // The same writer both creates the backup table and, at the end, deletes the prepared
        // data.
        UpgradeTableWriter upgradeTableWriter = new UpgradeTableWriter();
        // 创建预升级备份表
        upgradeTableWriter.createPreUpgradeTable();
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
                "create backup table final");
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
                "begin sync table data");
        long syncStart = System.currentTimeMillis();
        // 同步原表数据到预升级表中
        PreUpgradeTableDataSync tableDataSync = new PreUpgradeTableDataSync();
        // Copies the original tables into the pre-upgrade tables before the upgrade tables are
        // processed.
        tableDataSync.originalTable2PreUpgradeTable();
        long syncEnd = System.currentTimeMillis();
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
                "sync original table to preUpgrade table end, cost time: " + (syncEnd - syncStart) + "ms");
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
                "begin processor upgrade table");
        long processorStart = System.currentTimeMillis();
        // 处理升级表
        UpgradeTableProcessor.processorUpgradeTable();
        long processorEnd = System.currentTimeMillis();
        DeployLog.info(context.getParam().getTaskId(), context.getParam().getFullVer(), DeployCategory.Package,
                "processor upgrade table end, cost time: " + (processorEnd - processorStart) + "ms");
        // 删除预置数据
        upgradeTableWriter.deletePrepData();
    }

    /**
     * 判断部署相关表是否已经建完，没有就建，然后如果有old数据，数据迁移
     */
    private void standardCheckTable(long taskid, String fullver) {
        DeployLog.info(taskid, fullver, DeployCategory.Package, "check table");
        long start = System.currentTimeMillis();
        // Table creation runs before UpGradeScript.executeScript, so the deployment database
        // scripts find the tables they upgrade.
        boolean isCreateTable = checkCreateTables();
        // 升级数据库脚本，主要升级新增表及其他数据库升级（部署数据库相关），方便下面的脚本升级直接用到
        UpGradeScript.executeScript();
        // History is migrated with upgradeData10 when any deployment table was just created. It is
        // also migrated when checkTableCount returns true, which the log line treats as the detail
        // table holding no history yet.
        if (isCreateTable) {
            // 说明是刚建的表，需要将部署历史数据进行迁移
            DeployLog.info(taskid, fullver, DeployCategory.Package, "create table finish");
            DeployInfo.upgradeData10();
            DeployLog.info(taskid, fullver, DeployCategory.Package, "upgrade history table finish");
        } else if (DeployScriptInfo.checkTableCount()) {
            DeployLog.info(taskid, fullver, DeployCategory.Package,
                    "T_BAS_DEPLOYINFODETAIL has no history");
            DeployInfo.upgradeData10();
            DeployLog.info(taskid, fullver, DeployCategory.Package, "upgrade history table finish");
        }
        if (context != null && context.getParam() != null) {
            // Only a PreUpgradeStrategy needs the extra pre-upgrade info table; other strategies
            // skip it.
            if (context.getParam().getUpgradeStrategy() instanceof PreUpgradeStrategy) {
                // 新增预升级表
                PreUpgradeInfoHelper.createTableIfNotExists();
            }
            long end = System.currentTimeMillis();
            DeployLog.info(taskid, fullver, DeployCategory.Package, "check table end, cost time: "
                    + (end - start) + "ms");
        } else {
            DeployLog.warn(taskid, fullver, DeployCategory.Package, "context is invalid");
        }
    }

    /**
     * 创建部署相关的表
     */
    private boolean checkCreateTables() {
        // Each check is stored in a local before the OR, so all three tables are checked and
        // created even when an earlier one was just created.
        boolean deploy = DeployInfo.checkCreateTable();
        boolean deployApp = DeployAppInfo.checkCreateTable();
        boolean deployScript = DeployScriptInfo.checkCreateTable();
        return deploy || deployApp || deployScript;
    }

    /**
     * 创建灰度的相关元数据
     */
    private void grayCheckTable(long taskid, String fullVer) {
        long start = System.currentTimeMillis();
        // 创建记录部署包的数据库表
        DeployLog.info(taskid, fullVer, DeployCategory.Package, "grayCheckTable begin exec");
        if (context != null && context.getParam() != null) {
            // The deploy package table is checked on every run; the log line appears only when it
            // was created now.
            if (DeployPackageInfo.checkCreateTable()) {
                DeployLog.info(taskid, fullVer, DeployCategory.Package, "deploy package table create success.");
            }
            String appGroup = context.getParam().getAppGroup();
            // Gray metadata tables are created only for a non-blank app group.
            if (StringUtils.isNotBlank(appGroup)) {
                GrayMetaTableCreator creator = new GrayMetaTableCreator(appGroup);
                creator.createTable();
            }
            // All-app gray initialisation is driven by its own flag and passes the app group as
            // is, whether or not it is blank.
            if (context.getParam().isAllAppGray()) {
                GrayMetaTableCreator creator = new GrayMetaTableCreator(context.getParam().getAppGroup());
                creator.initAllAppGrayMeta();
            }
            long end = System.currentTimeMillis();
            DeployLog.info(taskid, fullVer, DeployCategory.Package, "grayCheckTable end exec, cost time: "
                    + (end - start) + "ms");
        } else {
            DeployLog.warn(taskid, fullVer, DeployCategory.Package, "context is invalid");
        }
    }

    /**
     * 保存部署结果信息
     */
    private void saveDeployInfo() {
        DeployResult result = context.getResult();
        long taskId = context.getParam().getTaskId();
        String fullVer = context.getParam().getFullVer();
        DeployLog.info(taskId, fullVer, DeployCategory.Package, "result error size is:" + result.getError().size());
        // '0' means any error, '5' means warnings only, '1' means clean. For example, 0 errors and
        // 2 warnings give '5'. The code is only logged here; saving goes through
        // PreUpgradeInfoHelper.
        char res = result.getError().size() > 0 ? '0' :
                (result.getWarn().size() > 0 ? '5' : '1');
        DeployLog.info(taskId, fullVer, DeployCategory.Package, "packageInfo result is:" + res);
        // 保存预升级信息
        PreUpgradeInfoHelper.saveDeployInfo(context);
    }
}
