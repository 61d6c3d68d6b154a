/*
 * Runs the SQL and XML scripts of one deployed app against its databases, logging every step
 * through DeployLog and collecting messages in a DeployResult. deployScript walks the app's script
 * list in order and filters each script by the big-table flag, the category bits, the
 * already-executed set and the database type. It then hands the script to
 * executeScriptWithPlugins, which runs an optional before plugin, the script body and an optional
 * after plugin. SQL bodies are split into statements by readSqlFile and readerSqlStatement and run
 * on each database route, one new transaction per statement, while XML bodies go to
 * PreInsDataScriptWriter. The deploy state must be set before deployScript runs, because progress
 * is written to it after every executed script.
 */
package kd.bos.service.upgrade.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.DeployState;
import kd.bos.service.upgrade.entity.SqlScript;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.QueryTimeout;

public class DeplayDataModelBase {

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

    public void setDeployState(DeployState deployState) {
        this.deployState = deployState;
    }

    public DeployState getDeployState() {
        return deployState;
    }

    public boolean isBigTablePack() {
        return isBigTablePack;
    }

    public void setBigTablePack(boolean bigTablePack) {
        isBigTablePack = bigTablePack;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    /**
     * Compared with a script's error level and a plugin result's level; on a match, a failure is
     * rethrown instead of only recorded.
     */
    private static final String ERROR = "error";

    /**
     * Receives the progress value after each executed script; setProgress dereferences it without
     * a null check.
     */
    private DeployState deployState;

    /**
     * When true, deployScript skips every script whose info is not marked as a big-table script.
     */
    private boolean isBigTablePack;
    private String appGroup;
    private String localeId;

    public boolean checkVer(AbsractVersion deployingVer) {
        throw new KDException("not implement");
    }

    public void deployByAppId(DeployAppInfo appInfo, DeployResult result, int category) throws IOException {
        throw new KDException("not implement");
    }

    /**
     * Scripts run strictly in list order, and each one is skipped, executed or aborts the loop. A
     * KDException that escapes executeScriptWithPlugins, which happens when the script's error
     * level is "error", stops all the remaining scripts. Other failures only mark the app result
     * as failed and the loop goes on.
     */
    protected void deployScript(DeployAppInfo appInfo, int category, DeployResult result,
                                Set<String> existSqlFile) throws IOException {

        // Version label used in every log entry, for example ver "1.0" and iteration "3" give
        // "1.0.3".
        String fullVer = String.format("%s.%s", appInfo.getVer(),
                appInfo.getDeployInfo().getIteration());
        List<DeployScriptInfo> scriptInfoList = appInfo.getScriptInfoList();
        String scriptmsg = String.format(ResManager.loadKDString("即将执行脚本%1$s脚本，共%2$s个文件 ... ", "DeplayDataModelBase_0", BOS_MSERVICE_FORM, new Object[0]), appInfo.getName(), scriptInfoList.size());
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                scriptmsg);
        // Counts every script, skipped ones included, because it is incremented in the progress
        // log before any filter runs; with 4 scripts the log shows 1/4 to 4/4.
        int execIndex = 1;
        int total = scriptInfoList.size();
        for (DeployScriptInfo scriptInfo : scriptInfoList) {
            SqlScript sqlScript = scriptInfo.getSqlScript();

            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                    String.format(ResManager.loadKDString("正在执行脚本(%1$s/%2$s)：%3$s", "DeplayDataModelBase_1", BOS_MSERVICE_FORM, new Object[0]), (execIndex++), total, sqlScript.getName()));

            if (isBigTablePack() && !scriptInfo.isBigTable()) {
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("脚本：%s，非大表脚本,跳过", "DeplayDataModelBase_2", BOS_MSERVICE_FORM, new Object[0]),
                                sqlScript.getName()));
                continue;
            }
            String scriptPath = sqlScript.getFilePath();
            // Backslashes are normalised so that the "/dbschema/" and "/preinsdata/" checks below
            // also match Windows-style paths.
            scriptPath = scriptPath.replace("\\", "/");
            if ("sql".equals(sqlScript.getFileType())) {
                // Category bit 8 selects schema scripts and bit 16 selects preset-data scripts.
                // With 24 (both bits) every sql file runs. With 8 only, a path such as
                // "a/preinsdata/x.sql" is skipped. With 16 only, paths without "/preinsdata/" are
                // skipped. With neither bit, the sql file falls through unfiltered and nothing is
                // logged.
                if ((category & 8) == 8 && (category & 16) == 16) {
                    // 包含所有脚本
                    DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，执行类型sql", "DeplayDataModelBase_5", BOS_MSERVICE_FORM, new Object[0]), category, scriptPath));
                } else if ((category & 8) == 8 && !scriptPath.contains("/dbschema/")) {
                    // 只需要结构脚本，但是脚本路径不包含结构脚本关键字
                    DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，不包含dbschema,跳过", "DeplayDataModelBase_3", BOS_MSERVICE_FORM, new Object[0]), category, scriptPath));
                    continue;

                } else if ((category & 16) == 16 && !scriptPath.contains("/preinsdata/")) {
                    // 只需要预置数据脚本，但是脚本路径不包含预置数据脚本关键字
                    DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                            String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，不包含preinsdata,跳过", "DeplayDataModelBase_4", BOS_MSERVICE_FORM, new Object[0]), category, scriptPath));
                    continue;
                }
            } else {
                // Non-sql files are never filtered by category bits.
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，执行类型xml", "DeplayDataModelBase_6", BOS_MSERVICE_FORM, new Object[0]), category, scriptPath));
            }

            // Matching is by script name, not path, and it happens before type validation, so an
            // executed script is reported as done even on a database of another type.
            if (existSqlFile.contains(sqlScript.getName())) {
                String msg = String.format(ResManager.loadKDString("脚本%s已执行，不再重复执行！", "DeplayDataModelBase_7", BOS_MSERVICE_FORM, new Object[0]), sqlScript.getName());
                result.addInfo(msg);
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
                continue;
            }

            // sql类型与数据库类型不一致时跳过
            boolean skipDeploy = !validateSqlType(sqlScript);
            // A mismatched script is skipped silently: no log entry, no finish call and no
            // progress update.
            if (skipDeploy) {
                continue;
            }

            boolean success = executeScriptWithPlugins(appInfo, result, fullVer, scriptInfo, sqlScript);

            // Runs after both success and handled failure; it is skipped only when an exception
            // escapes.
            scriptInfo.finish();
            setProgress(appInfo.getDeployInfo().getProgVal());

            if (success) { // 所有sql执行结束且成功
                // Only a result of 2 is moved to 1 on success; a 0 set by an earlier failed script
                // in this app is kept.
                if (appInfo.getResult() == 2) {
                    appInfo.setResult(1);
                }
                // Execution info is persisted only for successful scripts, so failed ones are not
                // recorded as executed.
                DeployPackageInfo.saveDeployInfo(scriptInfo,
                        scriptInfo.getClass());
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, "save deploy script info finish!");
            } else {
                appInfo.setResult(0);
            }
        }
    }

    /**
     * KSQL scripts and scripts targeting "all" always pass here. Otherwise the database type of
     * the script's single route must equal the sql type, ignoring case, for example an "oracle"
     * script on an Oracle route. For "all", the type check is made per route inside
     * deploySingleSql.
     */
    protected boolean validateSqlType(SqlScript sqlScript) {
        if (!"KSQL".equalsIgnoreCase(sqlScript.getSqlType()) && !"all".equalsIgnoreCase(sqlScript.getDbKey())) {
            DBRoute dbRoute = new DBRoute(sqlScript.getDbKey());
            DBType dbType = DB.getDBType(dbRoute);
            return dbType.toString().equalsIgnoreCase(sqlScript.getSqlType());
        }
        return true;
    }

    /**
     * The phases run in a fixed order: before plugin, then script body, then after plugin. A
     * failed before plugin prevents the body from running, and a failed body prevents the after
     * plugin. Any exception is caught here, including the KDException that handlePluginError or a
     * failing statement throws. handleExecuteScriptError then decides by the script's error level
     * whether it propagates.
     */
    private boolean executeScriptWithPlugins(DeployAppInfo appInfo, DeployResult result, String fullVer, DeployScriptInfo scriptInfo, SqlScript sqlScript) {
        boolean success = true; // 标记是否所有操作成功
        try {
            IUpgradePlugin plugin = sqlScript.getPlugin();

            // 执行 before 插件
            if (!executePluginPhase(plugin, appInfo, sqlScript, fullVer, result, true)) {
                return false; // before 执行出错，直接返回
            }

            // Set only once the before plugin has succeeded, so a script blocked by its before
            // plugin gets no execution time.
            scriptInfo.setExecTime(new Date());

            // 执行脚本内容
            if (!executeScriptContent(appInfo, result, fullVer, scriptInfo, sqlScript)) {
                return false; // 脚本执行出错，直接返回
            }

            // 执行 after 插件
            if (!executePluginPhase(plugin, appInfo, sqlScript, fullVer, result, false)) {
                // The body has already run by this point, so a failed after plugin marks the
                // script as failed without undoing its statements.
                success = false; // after 执行出错
            }

        } catch (Exception e) {
            // Reached for any exception from plugins, file reading or statement execution.
            success = false;
            handleExecuteScriptError(appInfo, result, fullVer, sqlScript, e);
        }

        return success;
    }

    /**
     * The file type picks the executor: "sql" files use either the batch executor or per-statement
     * execution, and every other type is treated as XML preset data.
     */
    private boolean executeScriptContent(DeployAppInfo appInfo, DeployResult result, String fullVer, DeployScriptInfo scriptInfo, SqlScript sqlScript) throws IOException {
        boolean sqlSuccess = true;

        if ("sql".equals(sqlScript.getFileType())) {
            if (scriptInfo.isBatchSql()) {
                // 批量SQL执行
                DeployBatchSql deployBatchSql = new DeployBatchSql(DeployParamUtil.dbrouteErrorLevel);
                // The batch executor receives the same route-error flag that deploySingleSql uses
                // for DB type lookups.
                sqlSuccess = deployBatchSql.execute(appInfo, sqlScript, fullVer, result);
            } else {
                // 单条SQL执行
                sqlSuccess = deploySingleSql(appInfo, sqlScript, fullVer, result);
            }
        } else {
            // xml类型脚本执行
            sqlSuccess = deploySingleXml(appInfo, sqlScript, fullVer, result);
        }

        return sqlSuccess;
    }

    /**
     * Returns false only when a route's database type cannot be found. A failing statement throws
     * instead, except the TiDB primary-key case, which is downgraded to a warning.
     */
    private boolean deploySingleSql(DeployAppInfo appInfo, SqlScript sqlScript, String fullVer, DeployResult result) throws IOException {
        boolean success = true;
        List<String> sqlList = readSqlFile(appInfo.getPkgId(), fullVer, sqlScript, result);
        // Also reached for a missing file when missing files are configured not to abort, so the
        // script still counts as successful.
        if (sqlList.isEmpty()) {
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("脚本：%s sql数量为0，退出部署。", "DeployBatchSql_0", BOS_MSERVICE_FORM, new Object[0]), sqlScript.getName()));
            return true;
        }

        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("begin deploy script: %1$s -- DBKey:%2$s  -- sqlcount:%3$s  .", "DeplayDataModelBase_23", BOS_MSERVICE_FORM, new Object[0]),
                        sqlScript.getName(), sqlScript.getDbKey(), sqlList.size()));

        Map<String, DBRoute> dbRoutes = new HashMap<>();
        boolean isAll = false;
        // "all" runs the script on every route known to the deploy info; any other key builds one
        // route from that key.
        if ("all".equalsIgnoreCase(sqlScript.getDbKey())) {
            dbRoutes = appInfo.getDeployInfo().getAllDBRoutes();
            isAll = true;
        } else {
            dbRoutes.put(sqlScript.getDbKey(), new DBRoute(sqlScript.getDbKey()));
        }

        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("deploy script: %1$s  即将在%2$s个库执行 .", "DeplayDataModelBase_14", BOS_MSERVICE_FORM, new Object[0]),
                        sqlScript.getName(), dbRoutes.size()));

        // Routes are processed one after another. An exception on one route stops the remaining
        // routes, and the statements already run stay committed.
        for (DBRoute dbRoute : dbRoutes.values()) {
            DBType dbType = null;
            try {
                dbType = DB.getDBType(dbRoute);
            } catch (Exception e) {
                String stackMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                String msg = String.format(ResManager.loadKDString("获取DBType出错，DBRouteKey: %1$s , script: %2$s, 错误信息：%3$s ----，%4$s堆栈：%5$s", "DeplayDataModelBase_15", BOS_MSERVICE_FORM, new Object[0]), dbRoute.getRouteKey(), sqlScript.getName(), e.getMessage(), System.lineSeparator(), stackMsg);
                // The flag only chooses whether the lookup failure is reported as an error or as a
                // warning; in both cases dbType stays null below.
                if (DeployParamUtil.dbrouteErrorLevel) {
                    result.addError(msg);
                    DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg, e);
                } else {
                    result.addWarn(msg);
                    DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
                }
            }
            // A route without a known type is skipped and marks the whole script as failed, while
            // the other routes still run.
            if (null == dbType) {
                String sqlStr = sqlScript.getFilePath();
                DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("获取DBType为空，DBRouteKey: %1$s , script: %2$s , sql: %3$s", "DeplayDataModelBase_16", BOS_MSERVICE_FORM, new Object[0]), dbRoute.getRouteKey(), sqlScript.getName(), sqlStr));
                success = false;
                continue;
            }

            int sqlCount = sqlList.size();
            // Reset for each route and advanced only after a statement succeeds, so on failure it
            // equals that statement's 1-based position among the statements run so far.
            int sqlIndex = 1;
            for (String sql : sqlList) {
                if (!"KSQL".equalsIgnoreCase(sqlScript.getSqlType())) {
                    sql = sql.trim();

                    // For Oracle with ";" as separator, the trailing ";" is removed, for example
                    // "update t set a=1;" becomes "update t set a=1". Statements whose first 8
                    // characters are "DECLARE " keep it, because a PL/SQL block needs its final
                    // ";".
                    if ("oracle".equalsIgnoreCase(sqlScript.getSqlType())) {
                        if (sql.endsWith(";")) {
                            String declare = sql.length() >= 8 ? sql.substring(0, 8) : sql;
                            if (!declare.equalsIgnoreCase("DECLARE ")) {
                                // 以declare开头的语句不删除";"
                                if (sqlScript.getSeparator().equals(";")) {
                                    sql = sql.substring(0, sql.length() - 1);
                                }
                            }
                        }
                    }

                    // 作为方言标记
                    sql = "/*dialect*/" + sql;
                }

                // 只执行KSQL或与当前数据库类型一致的sql
                if (("KSQL".equalsIgnoreCase(sqlScript.getSqlType()) || dbType.toString().equalsIgnoreCase(sqlScript.getSqlType()))) {
                    // Reached only for KSQL or a dialect matching this route's type. With "all",
                    // statements of another dialect are skipped on that route without a log entry.
                    long start = new Date().getTime();
                    try {
                        // new transaction
                        try (TXHandle txHandle = TX.requiresNew();
                             QueryTimeout timeoutHandle = DeployParamUtil.queryTimeout > 0 ? DB.timeout(DeployParamUtil.queryTimeout) : null) {
                            // Each statement gets its own new transaction, so earlier statements
                            // stay committed when a later one fails. The query timeout applies
                            // only when the configured value is positive, and a null resource in
                            // try-with-resources is simply not closed.
                            DB.execute(dbRoute, sql, null);
                            // Advanced only on success, which keeps the failure log below
                            // accurate: with 5 statements and the 3rd failing, it reports
                            // statement 3 with 2 left.
                            sqlIndex++;
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        String traceId = RequestContext.get().getTraceId();
                        String stack = ExceptionUtils.getExceptionStackTraceMessage(e);
                        // 校验当前数据库是否为tidb
                        if (dbType == DBType.TiDB && (message.contains("[DO_NOT_DROP_PRIMARY_KEY]") || message.contains("[DO_NOT_ALTER_PRIMARY_KEY]"))) {
                            // TiDB's primary-key restriction errors become warnings, and execution
                            // continues with the next statement.
                            String msg = String.format(ResManager.loadKDString("当前版本TiDB不支持修改或删除主键，建议人工迁移处理 source sql is : %1$s, stack:%2$s", "DeplayDataModelBase_24", BOS_MSERVICE_FORM, new Object[0]), sql, stack);
                            result.addWarn(msg);
                            DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
                        } else {
                            String msg = String.format(ResManager.loadKDString("deploy script error--traceId:%1$s --isAll:%2$s--DBRouteKey:%3$s -- error:%4$s, 错误sql:%5$s，-- Stack:%6$s ", "DeplayDataModelBase_18", BOS_MSERVICE_FORM, new Object[0]), traceId, isAll, dbRoute.getRouteKey(), e.getMessage(), sql, stack);
                            DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                                    String.format(ResManager.loadKDString("脚本文件：%1$s中，第%2$s条SQL执行出错，脚本文件内还有%3$s条sql未执行", "DeplayDataModelBase_19", BOS_MSERVICE_FORM, new Object[0]), sqlScript.getFilePath(), sqlIndex, (sqlCount - sqlIndex)), e);
                            // Aborts this script's remaining statements and routes;
                            // executeScriptWithPlugins catches the exception.
                            throw new KDException(e, BosErrorCode.bOS, new Object[] { msg, e });
                        }
                    }

                    // 执行完成日志
                    if (isAll) {
                        if (sql.length() > 30) {
                            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                                    String.format("execute finish! -- dbKey:%s,dbType:%s,sql:%s ... ", dbRoute.getRouteKey(), dbType.toString(), sql.substring(0, 29)));
                        } else {
                            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                                    String.format("execute finish! -- dbKey:%s,dbType:%s,sql:%s ... ", dbRoute.getRouteKey(), dbType.toString(), sql));
                        }
                    }

                    long end = new Date().getTime();
                    long cost = end - start;
                    // Statements taking more than 1000 ms are logged as warnings, including ones
                    // whose error was downgraded above.
                    if (cost > 1000) {
                        DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                                String.format(ResManager.loadKDString("超长执行sql，耗时%1$s 脚本%2$s sql %3$s", "DeplayDataModelBase_20", BOS_MSERVICE_FORM, new Object[0]), cost, sqlScript.getName(), sql));
                    }
                }
            }
        }

        return success;
    }

    /**
     * Streams the whole file into PreInsDataScriptWriter in one call. On any failure it marks the
     * deploy info as failed, records the stack and rethrows, so it never returns false.
     */
    protected boolean deploySingleXml(DeployAppInfo appInfo, SqlScript sqlScript, String fullVer, DeployResult result) {
        String fullPath = sqlScript.getFilePath();
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml,
                String.format("begin deploy xml file : %s", fullPath));
        try (InputStream inputStream = new FileInputStream(fullPath)) {
            PreInsDataScriptWriter writer = new PreInsDataScriptWriter();
            writer.insertPreInsData(inputStream);
            String msg = String.format("xml file : %s finish! ", fullPath);
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg);
            result.addInfo(msg);
        } catch (Exception e) {
            // 视为sql失败
            appInfo.getDeployInfo().setResult('0');
            // The full stack trace serves as both the error message and the exception argument.
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Xml, msg, e);
            result.addError(msg);
            throw new KDException(e, BosErrorCode.bOS, new Object[] { msg, e });
        }
        return true;
    }

    /**
     * Throws a NullPointerException if setDeployState has not been called.
     */
    protected void setProgress(BigDecimal progress) {
        getDeployState().setProgress(progress);
    }

    /**
     * Reads the file as UTF-8. When the path is missing or is not a regular file, the error is
     * always recorded, and then the method either throws or returns an empty list depending on
     * sqlFileNotFoundError.
     */
    protected List<String> readSqlFile(long pkgId, String fullVer, SqlScript sqlScript, DeployResult result)
            throws IOException {
        File file = new File(sqlScript.getFilePath());
        if (file.isFile() && file.exists()) {
            try (InputStream inputStream = new FileInputStream(file);
                 InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
                 BufferedReader deployReader = new BufferedReader(reader)) {
                return readerSqlStatement(deployReader, sqlScript.getSeparator());
            }
        } else {
            String msg = String.format(ResManager.loadKDString("文件%s不存在！", "DeplayDataModelBase_21", BOS_MSERVICE_FORM, new Object[0]), sqlScript.getFilePath());
            result.addError(msg);
            DeployLog.error(pkgId, fullVer, DeployCategory.Script, msg, null);
            if (DeployParamUtil.sqlFileNotFoundError) {
                // 当文件不存在就中止时，抛出异常
                throw new KDException(BosErrorCode.bOS, new Object[] { msg });
            } else {
                // 当文件不存在时不中止时，返回空数组
                return new ArrayList<>();
            }
        }
    }

    /**
     * Joins lines into statements, ending a statement at every trimmed line that ends with the
     * separator. Text after the last separator is never added to the list. Comment detection works
     * on whole trimmed lines only.
     */
    private List<String> readerSqlStatement(BufferedReader deployReader, String separator)
            throws IOException {
        List<String> sqlList = new ArrayList<>();
        String line = null;
        // Cleared only once a leading U+FEFF has been removed, so the check keeps running on each
        // non-empty line until a byte-order mark is found.
        boolean isFirstLine = true; // utf-8-bom格式才会存在此问题
        StringBuilder sb = new StringBuilder();
        boolean commentLine = false;
        while ((line = deployReader.readLine()) != null) {
            if (line.length() > 0) {
                if (isFirstLine) {
                    if (line.charAt(0) == 65279) {
                        // 判断是否是utf8格式的bom，是则去除第一个占位字符
                        line = line.substring(1);
                        isFirstLine = false;
                    }
                }
                // The trimmed copy is used for all the checks, but the untrimmed line is what gets
                // appended.
                String temp = line.trim();

                // 注释多行sql--
                if (commentLine) {
                    // While inside a block comment, every line is dropped, including the line that
                    // closes it.
                    if (temp.endsWith("*/")) {
                        commentLine = false;
                        continue;
                    } else {
                        continue;
                    }
                } else if (temp.startsWith("/*")) {
                    // 以/*dialect*/开头的是方言标记，不作为注释
                    if (!temp.startsWith("/*dialect*/")) {
                        // 注释未在本行结束时，标记进入多行注释
                        if (temp.endsWith("*/")) {
                            commentLine = false;
                            continue;
                        } else {
                            commentLine = true;
                            continue;
                        }
                    }
                } else if (temp.startsWith("--")) {
                    // Only whole lines starting with "--" are dropped; trailing "--" comments stay
                    // in the statement.
                    continue;
                }

                // A line is appended unless it ends with the separator and the separator is "GO".
                // So "GO" lines are left out, while a ";" line keeps its ";", for example "select
                // 1;" gives " select 1; ". Each appended line is padded with spaces to keep tokens
                // apart.
                if (!temp.endsWith(separator) || !separator.equals("GO")) { // 分隔符为GO时，不拼接该行
                    if (!StringUtils.isEmpty(temp)) {
                        sb.append(" ").append(line).append(" ");
                    }
                }
                // Closes the current statement, which may be empty when a separator line was not
                // appended.
                if (temp.endsWith(separator)) {
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                }
                // Checked after the line is processed, and it rejects the whole file at any line
                // starting with "use ", ignoring case.
                if (temp.toLowerCase(Locale.ENGLISH).startsWith("use ")) {
                    throw new KDException(ResManager.loadKDString("不支持use database语句，请检查脚本", "DeplayDataModelBase_22", BOS_MSERVICE_FORM, new Object[0]));
                }
            }
        }

        return sqlList;
    }

    /**
     * Returns true when there is no plugin. A plugin failure is recorded through
     * handlePluginError, which may throw, and otherwise produces false.
     */
    private boolean executePluginPhase(IUpgradePlugin plugin, DeployAppInfo appInfo, SqlScript sqlScript, String fullVer, DeployResult result, boolean isBeforePhase) {
        // 参数：插件对象、部署应用信息、脚本信息、完整版本号、部署结果对象、是否是前置执行阶段(true:前置插件，false:后置插件)
        if (plugin == null) {
            return true;
        }

        String pluginName = isBeforePhase ? "beforeExecuteSql" : "afterExecuteSql";
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                "deploy puglin: " + plugin.getClassQualifiedName() + " - " + pluginName + "  begin...");

        // Both phases receive the same arguments: version, iteration, database key and script
        // name.
        UpgradeResult upResult = isBeforePhase
                ? plugin.beforeExecuteSql(appInfo.getVer(), appInfo.getDeployInfo().getIteration(),
                sqlScript.getDbKey(), sqlScript.getName())
                : plugin.afterExecuteSql(appInfo.getVer(), appInfo.getDeployInfo().getIteration(),
                sqlScript.getDbKey(), sqlScript.getName());
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, upResult.getLog());

        boolean returnResult = true;
        // The plugin log is written before this check, so it is kept for failed calls as well.
        if (!upResult.isSuccess()) {
            handlePluginError(appInfo, result, fullVer, pluginName, upResult);
            returnResult = false;
        }

        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                "deploy puglin: " + plugin.getClassQualifiedName() + " - " + pluginName + " end.");

        return returnResult;
    }

    /**
     * The same message goes to the result and to the log. Only scripts whose error level is
     * "error" rethrow, which also ends the deployScript loop.
     */
    private void handleExecuteScriptError(DeployAppInfo appInfo, DeployResult result, String fullVer, SqlScript sqlScript, Exception e) {
        // 视为sql失败
        appInfo.getDeployInfo().setResult('0');
        String stackMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
        result.addError(String.format(ResManager.loadKDString("sql执行错误，错误信息：%1$s ---- %2$s堆栈：%3$s", "DeplayDataModelBase_12", BOS_MSERVICE_FORM, new Object[0]), e.getMessage(), System.lineSeparator(),
                stackMsg));
        DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("sql执行错误，错误信息：%1$s ---- %2$s堆栈：%3$s", "DeplayDataModelBase_12", BOS_MSERVICE_FORM, new Object[0]), e.getMessage(), System.lineSeparator(),
                        stackMsg),
                e);
        if (ERROR.equals(sqlScript.getErrorLevel())) {
            throw new KDException(e, BosErrorCode.bOS, new Object[]{ResManager.loadKDString("sql执行错误，部署终止！", "DeplayDataModelBase_13", BOS_MSERVICE_FORM, new Object[0])});
        }
    }

    /**
     * Marks the deploy info as failed before deciding on the rethrow. The thrown exception is
     * caught again in executeScriptWithPlugins, where the script's own error level decides whether
     * it propagates further.
     */
    private void handlePluginError(DeployAppInfo appInfo, DeployResult result, String fullVer, String pluginName, UpgradeResult upResult) {
        appInfo.getDeployInfo().setResult('0');
        String errorMsg = String.format(ResManager.loadKDString("%1$s插件执行错误，错误信息：%2$s", "DeplayDataModelBase_9", BOS_MSERVICE_FORM, new Object[0]),
                pluginName, upResult.getErrorInfo());
        result.addError(errorMsg);
        DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script, errorMsg, new KDException(BosErrorCode.bOS, new Object[] { errorMsg }));

        if (ERROR.equals(upResult.getEl())) {
            throw new KDException(BosErrorCode.bOS, new Object[] { errorMsg });
        }
    }

}
