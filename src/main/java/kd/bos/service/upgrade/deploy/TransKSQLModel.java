/*
 * Collects an application's SQL and XML deploy scripts, filters them, and writes their statements
 * into one .sql file under a temporary directory instead of running them. Scripts are filtered by
 * category bits, big-table mode and whether they were already executed. deployByAppId decides
 * whether the category calls for scripts at all and loads the names of scripts already recorded as
 * executed. It passes them to transScriptAndWrite, which sends each script through checkSkip and
 * transScriptToSqlBuilder, sharing one StringBuilder across all scripts. Statements whose script
 * type matches DbType.getName(0) are translated for the database behind the "sys" route; the
 * others are copied as they are.
 */
package kd.bos.service.upgrade.deploy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ksql.DbType;
import kd.bos.ksql.TransUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.SqlScript;

public class TransKSQLModel extends DeplayDataModelBase {
    private final Log log = LogFactory.getLog(TransKSQLModel.class);
    /**
     * Directory that receives the per-app .sql files; the path is built on each call of
     * transScriptAndWrite, so the setter affects only later writes.
     */
    private String tempDir;

    public TransKSQLModel(String tempDir) {
        this.tempDir = tempDir;
    }

    public void deployByAppId(DeployAppInfo appInfo, DeployResult result, final int category) throws IOException {
        String fullVer = String.format("%s.%s", appInfo.getVer(), appInfo.getDeployInfo().getIteration());
        // Scripts are needed in big-table mode, or when category is 0 or has bit 2, 8 or 16 set;
        // for example category 4 gives false and only logs, while 10 (8|2) gives true.
        boolean hasSqlScriptExecute = this.isBigTablePack() || (category == 0 || (category & 2) == 2 || (category & 8) == 8 || (category & 16) == 16);
        if (!hasSqlScriptExecute) {
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package, String.format("app %s no sql script need to execute.", new Object[]{appInfo.getName()}));
        } else {
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package, String.format("begin trans sql app %s  ...", new Object[]{appInfo.getName()}));
            Set<String> existSqlFile = new HashSet(10);
            // The executed-script lookup runs only when the app has SQL or XML files, and its
            // duration in milliseconds is logged; otherwise the set stays empty and no script is
            // skipped as already executed.
            if (!appInfo.getScriptInfoList().isEmpty() || !appInfo.getXmlFileList().isEmpty()) {
                long start = (new Date()).getTime();
                existSqlFile.addAll(DeployScriptInfo.existScript(appInfo));
                long end = (new Date()).getTime();
                long cost = end - start;
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Dym, String.format(ResManager.loadKDString("查询应用%1$s下脚本执行记录耗时:%2$s.", "UndoDataModel_0", "bos-mservice-form", new Object[0]), appInfo.getName(), cost));
            }

            this.transScriptAndWrite(appInfo, category, result, existSqlFile);
            // Progress is set to 1 whether a file was written or nothing was left to write; the
            // no-script branch above leaves progress untouched.
            appInfo.setProgVal(new BigDecimal(1));
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Package, String.format("end trans sql app %s.", new Object[]{appInfo.getName()}));
        }
    }

    /**
     * Always accepts the version, so this model never refuses a deploy on version grounds.
     */
    public boolean checkVer(AbsractVersion deployingVer) {
        return true;
    }

    private void transScriptAndWrite(DeployAppInfo appInfo, int category, DeployResult result, Set<String> existSqlFile) throws IOException {
        String fullVer = String.format("%s.%s", appInfo.getVer(), appInfo.getDeployInfo().getIteration());
        List<DeployScriptInfo> scriptInfoList = appInfo.getScriptInfoList();
        String scriptmsg = String.format(ResManager.loadKDString("即将翻译脚本%1$s脚本，共%2$s个文件 ... ", "TransKSQLModel_0", "bos-mservice-form", new Object[0]), appInfo.getName(), scriptInfoList.size());
        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, scriptmsg);
        int execIndex = 0;
        int total = scriptInfoList.size();

        StringBuilder sqlBuilder = new StringBuilder();

        for (DeployScriptInfo scriptInfo : scriptInfoList) {
            // The index also counts skipped scripts, so the logged position is the script's place
            // in the whole list, e.g. 3/5 even if script 2 was skipped.
            ++execIndex;
            if (!this.checkSkip(appInfo, category, result, existSqlFile, fullVer, scriptInfo)) {
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("正在翻译脚本(%1$s/%2$s)：%3$s", "TransKSQLModel_1", "bos-mservice-form", new Object[0]), execIndex, total, scriptInfo.getSqlScript().getName()));
                this.transScriptToSqlBuilder(appInfo, scriptInfo, fullVer, result, sqlBuilder);
                // Only processed scripts are marked finished and advance progress.
                scriptInfo.finish();
                this.setProgress(appInfo.getDeployInfo().getProgVal());
            }
        }

        // If every script was skipped or yielded no statements, no file is created or touched.
        if (sqlBuilder.length() == 0) {
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, " no sql will be executed ! app name:" + appInfo.getName());
            return;
        }

        File file = new File(tempDir + File.separator + appInfo.getName() + ".sql");

        // The writer appends when the file already exists, so repeated runs for the same app name
        // add to earlier output rather than replacing it; a write failure is logged and
        // rethrown.
        try (
                BufferedWriter writer = new BufferedWriter(new FileWriter(file, file.exists()))
        ) {
            writer.write(sqlBuilder.toString());
        } catch (IOException e) {
            log.error(" write sql file error :", e);
            DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script, " write sql file error :" + file.getName(), e);
            throw e;
        }
    }

    private void transScriptToSqlBuilder(DeployAppInfo appInfo, DeployScriptInfo scriptInfo, String fullVer, DeployResult result, StringBuilder sqlBuilder) throws IOException {
        SqlScript sqlScript = scriptInfo.getSqlScript();
        // A null or empty statement list contributes nothing to the builder.
        List<String> sqlList = readSqlFile(appInfo.getPkgId(), fullVer, sqlScript, result);
        if (sqlList != null && !sqlList.isEmpty()) {

            // Scripts whose type differs from DbType.getName(0), compared ignoring case, are
            // copied verbatim; each statement gets two line separators, leaving a blank line
            // between statements.
            if (!DbType.getName(0).equalsIgnoreCase(sqlScript.getSqlType())) {
                for (String sql : sqlList) {
                    sqlBuilder.append(sql).append(System.lineSeparator()).append(System.lineSeparator());
                }
                return;
            }

            // Each statement is translated for the type of the database behind the "sys" route. If
            // one throws, the error is logged and rethrown, so no file is written for the app.
            try {
                for (String sql : sqlList) {
                    sqlBuilder.append(TransUtil.translate(sql, DB.getDBType(new DBRoute("sys")).getValue())).
                            append(System.lineSeparator())
                            .append(System.lineSeparator());
                }
            } catch (Exception exception) {
                log.error(" translate Sql error :", exception);
                DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script, " translate Sql error ", exception);
                throw exception;
            }
        }
    }

    private boolean checkSkip(DeployAppInfo appInfo, int category, DeployResult result, Set<String> existSqlFile, String fullVer, DeployScriptInfo scriptInfo) {
        SqlScript sqlScript = scriptInfo.getSqlScript();

        // In big-table packs only scripts flagged as big-table pass.
        if (this.isBigTablePack() && !scriptInfo.isBigTable()) {

            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("脚本：%s，非大表脚本,跳过", "DeplayDataModelBase_2", "bos-mservice-form", new Object[0]), sqlScript.getName()));

            return true;
        } else {
            String scriptPath = sqlScript.getFilePath();
            // Backslashes become slashes so the dbschema and preinsdata checks also match
            // Windows-style paths.
            scriptPath = scriptPath.replace("\\", "/");
            if ("sql".equals(sqlScript.getFileType())) {
                // With bits 8 and 16 both set every .sql file passes this filter; with only 8 it
                // must sit under /dbschema/, with only 16 under /preinsdata/, and with neither it
                // passes. Files of other types always pass it.
                if ((category & 8) == 8 && (category & 16) == 16) {

                    DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，执行类型sql", "DeplayDataModelBase_5", "bos-mservice-form", new Object[0]), category, scriptPath));

                } else if ((category & 8) == 8 && !scriptPath.contains("/dbschema/")) {

                    DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，不包含dbschema,跳过", "DeplayDataModelBase_3", "bos-mservice-form", new Object[0]), category, scriptPath));

                    return true;
                } else if ((category & 16) == 16 && !scriptPath.contains("/preinsdata/")) {

                    DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，不包含preinsdata,跳过", "DeplayDataModelBase_4", "bos-mservice-form", new Object[0]), category, scriptPath));

                    return true;
                }
            } else {

                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, String.format(ResManager.loadKDString("category：%1$s脚本：%2$s，执行类型xml", "DeplayDataModelBase_6", "bos-mservice-form", new Object[0]), category, scriptPath));

            }
            // After the category filter, a script whose name is among the already executed ones is
            // skipped and reported in the result; validateSqlType then has the last word.
            if (existSqlFile.contains(sqlScript.getName())) {
                String msg = String.format(ResManager.loadKDString("脚本%s已执行，不再重复执行！", "DeplayDataModelBase_7", "bos-mservice-form", new Object[0]), sqlScript.getName());
                result.addInfo(msg);
                DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);

                return true;
            } else if (!this.validateSqlType(sqlScript)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public String getTempDir() {
        return this.tempDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }
}
