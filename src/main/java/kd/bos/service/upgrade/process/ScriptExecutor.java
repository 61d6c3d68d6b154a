/*
 * Runs an application's upgrade SQL scripts and preset-data XML files during the pre-upgrade and
 * upgrade phases, with the UpgradeContext supplying parameters, the result collector and deploy
 * progress. execute hands off to upgradeScript, which loads the names already executed and passes
 * that set to deployScript and deployXml, so matching files are skipped. Each script passes
 * through the filter hook, a dialect check, a before plugin, its SQL or XML body and an after
 * plugin, and only a successful one gets its DeployScriptInfo saved. SQL files are split into
 * statements by readerSqlStatement and run once per database route. Static fields hold the
 * timeout, skip-logging and route-error settings, and configuration listeners refresh them.
 */
package kd.bos.service.upgrade.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.upgrade.IUpgradePlugin;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.StandUpgradePlugin;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.service.upgrade.core.PreUpgradePhaseStrategy;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.deploy.DeployBatchSql;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.SqlScript;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.QueryTimeout;

class ScriptExecutor {
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static final String ERROR = "error";
    /**
     * Read from the deploy.query.timeout system property. The default 0 means statements run
     * without a DB.timeout wrapper, and only a positive value adds one.
     */
    private static int queryTimeout = 0;
    private static final String deploy_query_timeout = "deploy.query.timeout";
    private static final String UPGRADE_SCRIPT_PRINT_LOG = "deploy.output.not.execute.log";
    /**
     * When true, scripts and XML files skipped as already executed are also written to DeployLog.
     * They are always added to the result as info either way.
     */
    protected static boolean upgradeScriptOutPutLog = Boolean.parseBoolean(System.getProperty(UPGRADE_SCRIPT_PRINT_LOG, "false"));
    private static final String deploy_no_dbroute_error = "deploy.error.nodbroute";
    /**
     * Starts false and changes only through the listener below. When true, a failed DB type lookup
     * in deploySingleSql is recorded as an error instead of a warning. The flag is also passed to
     * DeployBatchSql.
     */
    protected static boolean dbrouteErrorLevel = false;

    private final UpgradeContext context;

    public ScriptExecutor(UpgradeContext context) {
        this.context = context;
    }
    static {
        // Integer.parseInt throws on a non-numeric property value, so such a value fails class
        // initialization here, and the listener below is never registered.
        queryTimeout = Integer.parseInt(System.getProperty(deploy_query_timeout, "0"));
        // The listener re-reads the system property rather than using newValue, so the field
        // follows whatever System.getProperty returns at the time of the change.
        ConfigurationUtil.observeChange(deploy_query_timeout, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                queryTimeout = Integer.parseInt(System.getProperty(deploy_query_timeout, "0"));
            }
        });

        ConfigurationUtil.observeChange(UPGRADE_SCRIPT_PRINT_LOG, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                upgradeScriptOutPutLog = Boolean.parseBoolean(System.getProperty(UPGRADE_SCRIPT_PRINT_LOG, "false"));
            }
        });
        ConfigurationUtil.observeChange(deploy_no_dbroute_error, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                dbrouteErrorLevel = Boolean.parseBoolean(System.getProperty(deploy_no_dbroute_error));
            }
        });
    }

    public UpgradeContext getContext() {
        return this.context;
    }

    /**
     * Only the PRE_UPGRADE and UPGRADE phases do any work, and both take the same path. Every
     * other phase returns without touching appInfo.
     */
    public void execute(DeployAppInfo appInfo) {
        switch (context.getUpgradePhase()) {
            case PRE_UPGRADE:
            case UPGRADE:
                upgradeScript(appInfo);
                break;
        }
    }

    /**
     * 升级脚本
     *
     * @param appInfo
     */
    private void upgradeScript(DeployAppInfo appInfo) {
        // Builds the version as version, dot, iteration. For example, ver "5.0" with iteration 3
        // gives "5.0.3".
        String fullVer = String.format("%s.%s", appInfo.getVer(), appInfo.getDeployInfo().getIteration());
        Set<String> existSqlFile = new HashSet<>(10);
        // The history query runs only when the app has scripts or XML files. Otherwise the set
        // stays empty and both deploy steps see nothing as already executed.
        if (!appInfo.getScriptInfoList().isEmpty() || !appInfo.getXmlFileList().isEmpty()) {
            long start = new Date().getTime();
            // One set serves both scripts and XML files. It is matched by bare file name in
            // deployScript and deployXml.
            existSqlFile.addAll(DeployScriptInfo.existScript(appInfo));
            long end = new Date().getTime();
            long cost = end - start;
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym,
                    String.format(ResManager.loadKDString("查询应用%1$s下脚本执行记录耗时:%2$s.",
                            "DeployDataModel_0", BOS_MSERVICE_FORM), appInfo.getName(), cost));
        }
        // A preExecType of 0 runs both steps. Otherwise each step runs only when one of its listed
        // strategy bits, masked out of preExecType, equals the constant it is compared with. The
        // DML bit enables both the script step and the XML step.
        int preExecType = context.getParam().getPreExecType();
        if (preExecType == PreUpgradePhaseStrategy.ALL.getValue() || (preExecType & PreUpgradePhaseStrategy.SQL.getValue()) == PreUpgradePhaseStrategy.SQL.getValue() ||
                (preExecType & PreUpgradePhaseStrategy.DDL.getValue()) == PreUpgradePhaseStrategy.DDL.getValue() ||
                (preExecType & PreUpgradePhaseStrategy.DML.getValue()) == PreUpgradePhaseStrategy.DML.getValue()) {
            deployScript(appInfo, existSqlFile);
        }
        if (preExecType == PreUpgradePhaseStrategy.ALL.getValue() || (preExecType & PreUpgradePhaseStrategy.XML.getValue()) == PreUpgradePhaseStrategy.XML.getValue() ||
                (preExecType & PreUpgradePhaseStrategy.DML.getValue()) == PreUpgradePhaseStrategy.DML.getValue()) {
            deployXml(appInfo, existSqlFile);
        }
    }

    /**
     * 部署脚本
     * 在部署过程中对设计的过滤逻辑可重写方法executableFilter
     *
     * @param appInfo
     */
    private void deployScript(DeployAppInfo appInfo, Set<String> existSqlFile) {
        // The version string is built the same way as in upgradeScript, so the log entries match
        // the ones written there.
        String fullVer = String.format("%s.%s", appInfo.getVer(), appInfo.getDeployInfo().getIteration());
        List<DeployScriptInfo> scriptInfoList = appInfo.getScriptInfoList();
        String scriptmsg = String.format(ResManager.loadKDString("即将执行脚本%1$s脚本，共%2$s个文件 ... ",
                "DeplayDataModelBase_0", BOS_MSERVICE_FORM), appInfo.getName(), scriptInfoList.size());
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, scriptmsg);
        // execIndex is counted before the filter, so the "n/total" in the progress log counts
        // filtered and skipped scripts too.
        int execIndex = 0;
        int total = scriptInfoList.size();
        for (DeployScriptInfo scriptInfo : scriptInfoList) {
            SqlScript sqlScript = scriptInfo.getSqlScript();
            execIndex++;
            boolean executable = executableFilter(sqlScript, appInfo.getPkgId(), fullVer);
            if (!executable) {
                // 被过滤的脚本不执行
                continue;
            }

            if (existSqlFile.contains(sqlScript.getName())) {
                String msg = String.format(ResManager.loadKDString(
                        "脚本%s已执行，不再重复执行！", "DeplayDataModelBase_7", BOS_MSERVICE_FORM), sqlScript.getName());
                context.getResult().addInfo(msg);
                if (upgradeScriptOutPutLog) {
                    DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
                }
                continue;
            }

            // 校验脚本类型和数据库类型是否匹配
            if (!validateSqlType(sqlScript)) {
                // 数据库类型不匹配，跳过当前脚本
                continue;
            }

            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                    String.format(ResManager.loadKDString("正在执行脚本(%1$s/%2$s)：%3$s",
                            "DeplayDataModelBase_1", BOS_MSERVICE_FORM), execIndex, total, sqlScript.getName()));

            boolean success = executeScriptWithPlugins(appInfo, fullVer, scriptInfo, sqlScript);

            // finish() and the progress update run whether the script succeeded or not. Scripts
            // that were skipped earlier in the loop never reach these calls.
            scriptInfo.finish();
            setProgress(appInfo.getDeployInfo().getProgVal());

            // A result of 2 becomes 1 on the first success. Any failure sets 0, and later
            // successes leave 0 alone, because only 2 is overwritten. For example, success,
            // failure, success gives 1, 0, 0.
            if (success) {
                if (appInfo.getResult() == 2) {
                    appInfo.setResult(1);
                }
                // The record is saved only for a successful script, so a failed script has no
                // saved DeployScriptInfo.
                DeployPackageInfo.saveDeployInfo(scriptInfo, scriptInfo.getClass());
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, "save deploy script info finish!");
            } else {
                appInfo.setResult(0);
            }
        }
    }

    /**
     * 脚本过滤
     *
     * @param sqlScript sql脚本
     * @param taskId    部署任务ID
     * @param fullVer   版本号
     * @return 是否执行当前脚本
     */
    protected boolean executableFilter(SqlScript sqlScript, long taskId, String fullVer) {
        // 默认所有脚本都需要执行
        return true;
    }

    /**
     * 是否执行某个xml文件，默认执行
     *
     * @param fileName
     * @param taskId
     * @param fullVer
     * @return
     */
    protected boolean executeXmlFilter(String fileName, long taskId, String fullVer) {
        // Hook for subclasses to exclude XML files by bare name. Returning false skips the file
        // without any log entry.
        return true;
    }

    /**
     * 部署预置数据
     *
     * @param appInfo
     */
    private void deployXml(DeployAppInfo appInfo, Set<String> existSqlFile) {
        // Each entry is treated as a directory of XML files. An entry that is not a directory
        // loads nothing but still counts toward the progress below.
        List<String> xmlFileList = appInfo.getXmlFileList();
        String fullVer = appInfo.getDeployInfo().getFullVer();
        int i = 0;
        for (String xmlDataPath : xmlFileList) {
            // success and xmlFileNames belong to this path, so a failure or a file of an earlier
            // path does not carry over to the next one.
            boolean success = true;
            List<String> xmlFileNames = new ArrayList<>();
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, String.format("xml path : %s begin ... ", xmlDataPath));
            File path = new File(xmlDataPath);
            if (path.isDirectory()) {
                String[] files = path.list();
                // A directory that cannot be listed loads nothing but still counts toward the
                // progress below.
                if (files == null) {
                    files = new String[0];
                }
                for (String fileName : files) {
                    if (!executeXmlFilter(fileName, appInfo.getPkgId(), fullVer)) {
                        continue;
                    }
                    if (existSqlFile.contains(fileName)) {
                        String msg = String.format(ResManager.loadKDString(
                                "xml:%s已执行，不再重复执行！", "DeployDataModel_13", BOS_MSERVICE_FORM), fileName);
                        context.getResult().addInfo(msg);
                        if (upgradeScriptOutPutLog) {
                            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg);
                        }
                        continue;
                    }
                    // The result changes from 2 to 1 before the load is attempted, so even a file
                    // that then fails moves the result off 2.
                    if (appInfo.getResult() == 2) {
                        appInfo.setResult(1);
                    }
                    DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
                            String.format("begin deploy xml file : %s", fileName));
                    // The full path is the listed directory joined to the bare name with the
                    // platform separator. The check against existSqlFile above uses only the bare
                    // name.
                    String fullPath = xmlDataPath + File.separatorChar + fileName;
                    try {
                        // try-with-resources closes the stream after insertPreInsData, whether the
                        // load succeeds or fails.
                        try (InputStream inputStream = new FileInputStream(fullPath)) {
                            PreInsDataScriptWriter writer = new PreInsDataScriptWriter();
                            // model xml 部署
                            writer.insertPreInsData(inputStream);
                            String msg = String.format("xml file : %s finish! ", fileName);
                            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg);
                            context.getResult().addInfo(msg);
                            xmlFileNames.add(fileName);
                        }
                    } catch (Exception ex) {
                        success = false;
                        appInfo.getDeployInfo().setResult('0');
                        String msg = ExceptionUtils.getExceptionStackTraceMessage(ex);
                        DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg, ex);
                        context.getResult().addError(msg);
                    }
                }
            }

            i++;
            // The progress is the number of paths handled divided by the number of paths, rounded
            // to ten decimals with HALF_EVEN. For example, after 1 of 3 paths it is 0.3333333333.
            appInfo.setXmlProgVal(new BigDecimal(i).divide(new BigDecimal(xmlFileList.size()), 10, RoundingMode.HALF_EVEN));
            setProgress(appInfo.getDeployInfo().getProgVal());
            if (success) {
                // Each loaded file is saved as a new DeployScriptInfo with a freshly generated
                // global id, the app name, the entry id, the version and the current time.
                for (String filename : xmlFileNames) {
                    DeployScriptInfo scriptInfo = new DeployScriptInfo();
                    scriptInfo.setId(DB.genGlobalLongId());
                    scriptInfo.setAppId(appInfo.getName());
                    scriptInfo.setEntryId(appInfo.getId());
                    scriptInfo.setVer(appInfo.getVer());
                    scriptInfo.setFileName(filename);
                    scriptInfo.setExecTime(new Date());
                    DeployPackageInfo.saveDeployInfo(scriptInfo, scriptInfo.getClass());
                }
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, String.format("xml path : %s finish! ", xmlDataPath));
            } else {
                // When a load has failed, no DeployScriptInfo is saved for this path and the app
                // result is set to 0.
                appInfo.setResult(0);
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, String.format("xml path : %s finish! ", xmlDataPath));
            }
        }
    }

    /**
     * 执行回滚
     *
     * @param appInfo
     */
    public void performRollback(DeployAppInfo appInfo) {
        // 默认不处理
    }

    /**
     * 校验sql类型是否匹配
     *
     * @param sqlScript
     */
    private boolean validateSqlType(SqlScript sqlScript) {
        // KSQL scripts and scripts whose dbKey is "all" always pass. Any other script passes only
        // when its sqlType matches the DB type of the route named by its dbKey, ignoring case.
        if (!("KSQL".equalsIgnoreCase(sqlScript.getSqlType())
                || "all".equalsIgnoreCase(sqlScript.getDbKey()))) {
            DBRoute dbRoute = new DBRoute(sqlScript.getDbKey());
            // The DB type lookup is not guarded here, so an exception from DB.getDBType propagates
            // out of deployScript.
            DBType dbType = DB.getDBType(dbRoute);
            if (!dbType.toString().equalsIgnoreCase(sqlScript.getSqlType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 执行脚本内容并处理插件
     *
     * @param appInfo
     * @param fullVer
     * @param scriptInfo
     * @param sqlScript
     * @return
     */
    private boolean executeScriptWithPlugins(DeployAppInfo appInfo, String fullVer, DeployScriptInfo scriptInfo, SqlScript sqlScript) {
        boolean success = true;
        try {
            // 执行beforeExecuteSql插件
            IUpgradePlugin plugin = sqlScript.getPlugin();
            // Only a StandUpgradePlugin receives the upgrade strategy from the context parameters,
            // and it receives it before its before phase runs.
            if (plugin instanceof StandUpgradePlugin) {
                ((StandUpgradePlugin) plugin).setStrategy(getContext().getParam().getUpgradeStrategy());
            }
            // If the before plugin fails, the script body and the after plugin are not run.
            // execTime is also left unset, because it is assigned only after this check.
            if (!executePlugin(plugin, appInfo, sqlScript, fullVer, true)) {
                return false;
            }
            scriptInfo.setExecTime(new Date());

            // 执行脚本内容
            if (!executeScriptContent(appInfo, fullVer, scriptInfo, sqlScript)) {
                return false;
            }

            // 执行afterExecuteSql插件
            if (!executePlugin(plugin, appInfo, sqlScript, fullVer, false)) {
                success = false;
            }
        } catch (Exception e) {
            success = false;
            handleExecuteScriptError(appInfo.getPkgId(), fullVer, sqlScript, e);
        }
        return success;
    }

    /**
     * 执行脚本内容
     *
     * @param appInfo
     * @param fullVer
     * @param scriptInfo
     * @param sqlScript
     * @return
     * @throws IOException
     */
    private boolean executeScriptContent(DeployAppInfo appInfo, String fullVer, DeployScriptInfo scriptInfo, SqlScript sqlScript) throws IOException {
        boolean sqlSuccess = true;
        // The fileType decides the route. "sql" goes to batch or single execution, chosen by the
        // script info, and any other type is loaded as preset-data XML.
        if ("sql".equals(sqlScript.getFileType())) {
            if (scriptInfo.isBatchSql()) {
                // 使用批量执行脚本方式
                DeployBatchSql deployBatchSql = new DeployBatchSql(dbrouteErrorLevel);
                sqlSuccess = deployBatchSql.execute(appInfo, sqlScript, fullVer, context.getResult());
            } else {
                // 使用非批量执行脚本方式
                sqlSuccess = deploySingleSql(appInfo, sqlScript, fullVer);
            }
        } else {
            sqlSuccess = deploySingleXml(appInfo, sqlScript, fullVer);
        }
        return sqlSuccess;
    }

    /**
     * 执行单个SQL
     *
     * @param appInfo
     * @param sqlScript
     * @param fullVer
     * @return
     * @throws IOException
     */
    private boolean deploySingleSql(DeployAppInfo appInfo, SqlScript sqlScript, String fullVer) throws IOException {
        boolean success = true;
        // When the file is missing, readSqlFile records an error and returns an empty list. This
        // method then logs that there are zero statements and returns true.
        List<String> sqlList = readSqlFile(appInfo.getPkgId(), fullVer, sqlScript);
        if (sqlList.isEmpty()) {
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("脚本：%s sql数量为0，退出部署。", "DeployBatchSql_0", BOS_MSERVICE_FORM), sqlScript.getName()));
            return true;
        }
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("begin deploy script: %1$s -- DBKey:%2$s  -- sqlcount:%3$s  .", "DeplayDataModelBase_23", BOS_MSERVICE_FORM), sqlScript.getName(), sqlScript.getDbKey(), sqlList.size()));
        Map<String, DBRoute> dbRoutes = new HashMap<>();
        boolean isAll = false;
        // A dbKey of "all" runs the statements on every route from the deploy info. Any other key
        // runs them on one route built from that key.
        if ("all".equalsIgnoreCase(sqlScript.getDbKey())) {
            dbRoutes = appInfo.getDeployInfo().getAllDBRoutes();
            isAll = true;
        } else {
            dbRoutes.put(sqlScript.getDbKey(), new DBRoute(sqlScript.getDbKey()));
        }

        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("deploy script: %1$s  即将在%2$s个库执行 .", "DeplayDataModelBase_14", BOS_MSERVICE_FORM), sqlScript.getName(), dbRoutes.size()));

        // Routes are processed one after another, and every statement runs on one route before the
        // next route starts.
        for (DBRoute dbRoute : dbRoutes.values()) {
            DBType dbType = null;
            try {
                dbType = DB.getDBType(dbRoute);
            } catch (Exception e) {
                String stackMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                String msg = String.format(ResManager.loadKDString("获取DBType出错，DBRouteKey: %1$s , script: %2$s, 错误信息：%3$s ----，%4$s堆栈：%5$s",
                        "DeplayDataModelBase_15", BOS_MSERVICE_FORM),
                        dbRoute.getRouteKey(), sqlScript.getName(), e.getMessage(), System.lineSeparator(), stackMsg);
                if (dbrouteErrorLevel) {
                    context.getResult().addError(msg);
                    DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg, e);
                } else {
                    context.getResult().addWarn(msg);
                    DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
                }
            }
            // When no DB type can be found, this route is skipped and the script is marked as
            // failed. The remaining routes are still processed.
            if (dbType == null) {
                String sqlStr = sqlScript.getFilePath();
                DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("获取DBType为空，DBRouteKey: %1$s , script: %2$s , sql: %3$s",
                                "DeplayDataModelBase_16", BOS_MSERVICE_FORM), dbRoute.getRouteKey(), sqlScript.getName(), sqlStr));

                success = false;
                continue;
            }
            int sqlCount = sqlList.size();
            // i starts at 1 and goes up only after a statement succeeds, so on a failure it holds
            // the 1-based position of the failing statement. For example, with 5 statements and
            // the third failing, the log reports statement 3 with 2 still to run.
            int i = 1;
            for (String sql : sqlList) {
                if (!"KSQL".equalsIgnoreCase(sqlScript.getSqlType())) {
                    sql = sql.trim();
                    if ("oracle".equalsIgnoreCase(sqlScript.getSqlType()) && sql.endsWith(";")) {
                        String declare = sql.length() >= 8 ? sql.substring(0, 8) : sql;
                        // 以DECLARE开头的，以END;结尾则保留分隔符
                        // 以其它语句开头，以[分隔符为;]则去掉分隔符为;
                        if (!declare.equalsIgnoreCase("DECLARE ")) {
                            if (sqlScript.getSeparator().equals(";")) {
                                sql = sql.substring(0, sql.length() - 1);
                            }
                        }
                    }
                    sql = "/*dialect*/" + sql;
                }
                // 只执行KSQL或与当前数据库类型一致的方言脚本
                if ("KSQL".equalsIgnoreCase(sqlScript.getSqlType()) || dbType.toString().equalsIgnoreCase(sqlScript.getSqlType())) {
                    // 执行耗时发起方
                    long start = new Date().getTime();
                    try {
                        // Each statement runs in its own handle from TX.requiresNew. When a
                        // timeout is configured, a DB.timeout scope wraps the execute call and is
                        // closed right after it.
                        try (TXHandle txHandle = TX.requiresNew()) {
                            if (queryTimeout > 0) {
                                try (QueryTimeout timeout = DB.timeout(queryTimeout)) {
                                    DB.execute(dbRoute, sql, null);
                                }
                            } else {
                                DB.execute(dbRoute, sql, null);
                            }
                            ++i;
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        String traceId = RequestContext.get().getTraceId();
                        String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                        // 兼容TiDB不支持修改/删除主键的场景
                        if (dbType == DBType.TiDB && (message.contains("[DO_NOT_DROP_PRIMARY_KEY]") || message.contains("[DO_NOT_ALTER_PRIMARY_KEY]"))) {
                            String msg = String.format(
                                    ResManager.loadKDString("当前版本TiDB不支持修改或删除主键，建议人工迁移处理 source sql is : %1$s, stack:%2$s", "DeplayDataModelBase_24", BOS_MSERVICE_FORM),sql, stack);
                            context.getResult().addWarn(msg);
                            DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
                        } else {
                            String msg = String.format(ResManager.loadKDString("deploy script error--traceId:%1$s --isAll:%2$s--DBRouteKey:%3$s -- error:%4$s, 错误sql：%5$s，-- Stack:%6$s ", "DeplayDataModelBase_18", BOS_MSERVICE_FORM),
                                    traceId, isAll, dbRoute.getRouteKey(), e.getMessage(), sql, stack);
                            // 错误级别error，中断部署，不执行下一条，不执行下个库
                            DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("脚本文件：%1$s中，第%2$s条SQL执行出错，脚本文件内还有%3$s条sql未执行", "DeplayDataModelBase_19", BOS_MSERVICE_FORM),
                                    sqlScript.getFilePath(), i, sqlCount - i), e);
                            throw new KDException(e, BosErrorCode.bOS, msg, e);
                        }
                    }
                    // Per-statement completion is logged only for "all" runs. Statements longer
                    // than 30 characters are cut to their first 29 characters in the log.
                    if (isAll) {
                        if (sql.length() > 30) {
                            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format("execute finish! -- dbKey:%s,dbType:%s,sql:%s ... ", dbRoute.getRouteKey(), dbType.toString(), sql.substring(0, 29)));
                        } else {
                            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format("execute finish! -- dbKey:%s,dbType:%s,sql:%s ... ", dbRoute.getRouteKey(), dbType.toString(), sql));
                        }
                    }
                    long end = new Date().getTime();
                    long cost = end - start;
                    // Statements that take more than 1000 ms, including the commit of their
                    // handle, are logged as slow with the full statement text.
                    if (cost > 1000) {
                        DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("超长执行sql，耗时%1$s 脚本%2$s sql %3$s", "DeplayDataModelBase_20", BOS_MSERVICE_FORM), cost, sqlScript.getName(), sql));
                    }
                }
            }
        }
        return success;
    }

    /**
     * 执行单个XML
     *
     * @param appInfo
     * @param sqlScript
     * @param fullVer
     * @return
     */
    private boolean deploySingleXml(DeployAppInfo appInfo, SqlScript sqlScript, String fullVer) {
        String fullPath = sqlScript.getFilePath();
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, String.format("begin deploy xml file : %s", fullPath));
        // Any failure, including a missing file, is recorded as an error and rethrown as a
        // KDException, so this method returns true only after a complete load.
        try {
            try (InputStream inputStream = new FileInputStream(fullPath)) {
                PreInsDataScriptWriter writer = new PreInsDataScriptWriter();
                // model xml 部署
                writer.insertPreInsData(inputStream);
                String msg = String.format("xml file : %s finish! ", fullPath);
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg);
                context.getResult().addInfo(msg);
            }
        } catch (Exception e) {
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg, e);
            context.getResult().addError(msg);
            throw new KDException(e,BosErrorCode.bOS, msg, e);
        }
        return true;
    }

    /**
     * 读取脚本文件内容
     *
     * @return
     */
    private List<String> readSqlFile(long pkgId, String fullVer, SqlScript sqlScript) throws IOException {
        File file = new File(sqlScript.getFilePath());
        // A path that is not a regular file is reported as missing, and an empty list is returned
        // instead of throwing.
        if (!file.isFile() || !file.exists()) {
            String msg = String.format(ResManager.loadKDString("文件%s不存在！", "DeplayDataModelBase_21", BOS_MSERVICE_FORM), sqlScript.getFilePath());
            context.getResult().addError(msg);
            DeployLog.error(pkgId, fullVer, DeployCategory.Script, msg, null);
            return new ArrayList<>();
        }
        // The file is always decoded as UTF-8, and the reader chain is closed once the statements
        // have been collected.
        try (FileInputStream inputStream = new FileInputStream(file);
             InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
             BufferedReader bufferedReader = new BufferedReader(reader)) {
            return readerSqlStatement(bufferedReader, sqlScript.getSeparator());
        }
    }

    /**
     * 根据分隔符拼接sql脚本
     *
     * @param br        sql文件的流
     * @param separator sql分隔符
     * @return 拼接后的sql脚本到list
     * @throws IOException
     */
    private List<String> readerSqlStatement(BufferedReader br, String separator) throws IOException {
        // Lines are joined, each with a space added before and after it, until a trimmed line ends
        // with the separator. The separator stays in the statement. For example, with ";", the
        // lines "CREATE TABLE t (" and "  id INT);" give one entry: " CREATE TABLE t (    id INT);
        // ". Text left after the last separator at the end of the file is dropped.
        List<String> sqlList = new ArrayList<>();
        String line = null;
        boolean isFirstLine = true, commentLine = false;
        StringBuilder sb = new StringBuilder();
        while ((line = br.readLine()) != null) {
            // Empty lines are skipped entirely, including the BOM and comment checks.
            if (line.length() > 0) {
                if (isFirstLine) {
                    // A leading U+FEFF byte order mark is removed so it does not end up inside the
                    // first statement.
                    if (line.charAt(0) == '\uFEFF') {
                        line = line.substring(1);
                        isFirstLine = false;
                    }
                }
                String temp = line.trim();
                // 排除注释行（所有行使用trim去除前后的空白字符，用于接下来的过滤判断使用）
                // 开头是--,判断为注释行,获取下行资源
                if (commentLine) {
                    if (temp.endsWith("*/"))
                        commentLine = false;
                    continue;
                }
                if (temp.startsWith("/*") && !temp.startsWith("/*dialect*/")) {
                    if (!temp.endsWith("*/"))
                        commentLine = true;
                    continue;
                }
                if (temp.startsWith("--")) {
                    continue;
                }
                // 行为空的跳过
                if (temp.endsWith(separator) && separator.equals("GO")) {
                } else {
                    if (!StringUtils.isEmpty(temp)) {
                        sb.append(" ").append(line).append(" ");
                    }
                }
                if (temp.endsWith(separator)) {
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                }
                // 脚本内禁止使用use database语句
                if (temp.toLowerCase(Locale.ENGLISH).startsWith("use ")) {
                    throw new KDException(ResManager.loadKDString(
                            "不支持use database语句，请检查脚本", "DeplayDataModelBase_22", BOS_MSERVICE_FORM));
                }
            }
        }
        return sqlList;
    }

    /**
     * 执行插件
     *
     * @param plugin
     * @param appInfo
     * @param sqlScript
     * @param fullVer
     * @param isBeforePhase 是否为beforeExecuteSql阶段
     * @return
     */
    private boolean executePlugin(IUpgradePlugin plugin, DeployAppInfo appInfo, SqlScript sqlScript, String fullVer, boolean isBeforePhase) {
        // No plugin counts as success for both phases.
        if (plugin == null) {
            return true;
        }

        String pluginName = isBeforePhase ? "beforeExecuteSql" : "afterExecuteSql";
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                "deploy plugin: " + plugin.getClassQualifiedName() + " - " + pluginName + "  begin...");

        // Both phases receive the app version, the iteration, the script's dbKey and the script
        // name. The plugin's returned log is written to DeployLog whether the call succeeded or
        // not.
        UpgradeResult upResult = isBeforePhase ?
                plugin.beforeExecuteSql(appInfo.getVer(), appInfo.getDeployInfo().getIteration(), sqlScript.getDbKey(), sqlScript.getName()) :
                plugin.afterExecuteSql(appInfo.getVer(), appInfo.getDeployInfo().getIteration(), sqlScript.getDbKey(), sqlScript.getName());

        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, upResult.getLog());

        boolean returnResult = true;
        if (!upResult.isSuccess()) {
            // handlePluginError may throw, in which case the closing "end." log line is not
            // written.
            handlePluginError(appInfo.getPkgId(), fullVer, pluginName, upResult);
            returnResult = false;
        }
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                "deploy plugin: " + plugin.getClassQualifiedName() + " - " + pluginName + " end.");
        return returnResult;
    }

    /**
     * 处理脚本执行错误
     *
     * @param pkgId
     * @param fullVer
     * @param sqlScript
     * @param e
     */
    private void handleExecuteScriptError(long pkgId, String fullVer, SqlScript sqlScript, Exception e) {
        // The same message, with the exception text and stack trace, goes both to the result
        // collector and to DeployLog.
        String stackMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
        context.getResult().addError(String.format(ResManager.loadKDString("sql执行错误，错误信息：%1$s ---- %2$s堆栈：%3$s", "DeplayDataModelBase_12", BOS_MSERVICE_FORM), e.getMessage(), System.lineSeparator(), stackMsg));
        DeployLog.error(pkgId, fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("sql执行错误，错误信息：%1$s ---- %2$s堆栈：%3$s", "DeplayDataModelBase_12", BOS_MSERVICE_FORM), e.getMessage(), System.lineSeparator(), stackMsg), e);

        // 如果脚本错误级别为error，则终止部署
        if (ERROR.equals(sqlScript.getErrorLevel())) {
            throw new KDException(e, BosErrorCode.bOS, ResManager.loadKDString("sql执行错误，部署终止！", "DeplayDataModelBase_13", BOS_MSERVICE_FORM));
        }
    }

    /**
     * 处理插件执行错误
     *
     * @param pkgId
     * @param fullVer
     * @param pluginName
     * @param upResult
     */
    private void handlePluginError(long pkgId, String fullVer, String pluginName, UpgradeResult upResult) {
        // The error is recorded in the result and logged with a new KDException, so the log entry
        // carries a stack trace even though the plugin reported the failure through its result.
        String errorMsg = String.format(ResManager.loadKDString("%1$s插件执行错误，错误信息：%2$s", "DeplayDataModelBase_9", BOS_MSERVICE_FORM), pluginName, upResult.getErrorInfo());
        context.getResult().addError(errorMsg);
        DeployLog.error(pkgId, fullVer, DeployCategory.Script, errorMsg, new KDException(BosErrorCode.bOS, errorMsg));

        // 如果插件配置的错误级别为error，则终止部署
        if (ERROR.equals(upResult.getEl())) {
            throw new KDException(BosErrorCode.bOS, errorMsg);
        }
    }

    /**
     * 设置进度
     *
     * @param progress
     */
    private void setProgress(BigDecimal progress) {
        // Writes the given value to the context's deploy state. Callers pass the deploy info's
        // current progress value.
        context.getDeployState().setProgress(progress);
    }
}
