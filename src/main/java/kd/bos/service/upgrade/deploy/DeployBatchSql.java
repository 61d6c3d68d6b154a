/*
 * Deploys a batch SQL script: the script file is read as a JSON list of batch maps, target routes
 * are chosen from the script's dbKey, and each usable route receives the whole list through
 * BatchExcutorOne. A failure to get a route's DBType is recorded as an error or a warning
 * depending on dbrouteErrorLevel, skips that route and makes execute return false. An exception
 * from a batch escapes execute and stops the remaining routes.
 */
package kd.bos.service.upgrade.deploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.SqlScript;
import kd.bos.util.ExceptionUtils;

/**
 * 批量脚本升级
 *
 * */
public class DeployBatchSql {

    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    private static int BATCH_SIZE = 1000;
    /**
     * The no-arg constructor copies this from DeployParamUtil, so later configuration changes
     * reach an existing instance only through setDbrouteErrorLevel.
     */
    private boolean  dbrouteErrorLevel;  //获取DBType出错时,是否作为错误记录

    public DeployBatchSql (){
        this.dbrouteErrorLevel=DeployParamUtil.dbrouteErrorLevel;
    }
    public DeployBatchSql (boolean dbrouteErrorLevel){
        this.dbrouteErrorLevel=dbrouteErrorLevel;
    }

    public boolean execute(DeployAppInfo appInfo, SqlScript sqlScript, String fullVer, DeployResult result)throws IOException {

        List<Map<String,Object>> sqlList = readSqlFile(appInfo.getPkgId(), fullVer, sqlScript, result);

        // A missing or empty file yields an empty list, so execute returns true after one log
        // line; for a missing file, readSqlFile has already added the error to result.
        if (sqlList == null || sqlList.isEmpty()) {
            DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                    String.format(ResManager.loadKDString("脚本：%s sql数量为0，退出部署。", "DeployBatchSql_0", "bos-mservice-form"), sqlScript.getName()));
            return true;
        }
        // 根据dbKey获取dbroute
        Map<String, DBRoute> dbRoutes = new HashMap();
        // The key all, in any letter case, targets every route from the deploy info; any other key
        // is wrapped as a single DBRoute without checking that it exists.
        if ("all".equalsIgnoreCase(sqlScript.getDbKey())) {
            dbRoutes = appInfo.getDeployInfo().getAllDBRoutes();
        } else {
            dbRoutes.put(sqlScript.getDbKey(), new DBRoute(sqlScript.getDbKey()));
        }

        DeployLog.info(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                String.format(ResManager.loadKDString("deploy script: %1$s  即将在%2$s个库执行 .", "DeplayDataModelBase_14", BOS_MSERVICE_FORM),
                        sqlScript.getName(), dbRoutes.size()));

        //循环所有DBRoute,执行
        boolean success = true;
        for (DBRoute dbRoute : dbRoutes.values()) {

            //获取dbType
            DBType dbType = null;
            try {
                // dbType is only tested for null below; if this call throws, dbType stays null, so
                // the route is skipped after the error or warning is recorded.
                dbType = DB.getDBType(dbRoute);
            } catch (Exception e) {
                String stackMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                String msg = String.format(ResManager.loadKDString("获取DBType出错，DBRouteKey: %1$s , script: %2$s, 错误信息：%3$s ----，%4$s堆栈：%5$s",
                        "DeplayDataModelBase_15", BOS_MSERVICE_FORM), dbRoute.getRouteKey(), sqlScript.getName(), e.getMessage(), System.lineSeparator(), stackMsg);
                if (dbrouteErrorLevel) {
                    result.addError(msg);
                    DeployLog.error(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg, e);
                } else {
                    result.addWarn(msg);
                    DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script, msg);
                }
            }

            //获取不到dbtype,跳过该库
            if (dbType == null) {
                String sqlStr = sqlScript.getFilePath();
                DeployLog.warn(appInfo.getPkgId(), fullVer, DeployCategory.Script,
                        String.format(ResManager.loadKDString("获取DBType为空，DBRouteKey: %1$s , script: %2$s , sql: %3$s",
                                "DeplayDataModelBase_16", BOS_MSERVICE_FORM), dbRoute.getRouteKey(), sqlScript.getName(), sqlStr));
                // A skipped route marks the whole script as unsuccessful, but the loop still goes
                // on to the other routes.
                success = false;
                continue;
            }

            // Each route gets a fresh executor and the same sqlList, and batchInsert converts the
            // parameters itself, so the maps are parsed again for every route.
            IBatchExcutor batchExcutor = new BatchExcutorOne();
            batchExcutor.batchInsert(appInfo.getPkgId(), fullVer, sqlList, dbRoute);
        }
        return success;
    }

    /**
     * Reads the file as UTF-8 and joins the trimmed lines with no separator, so the JSON must stay
     * valid once line breaks and edge whitespace are gone; a string value spanning two lines loses
     * its newline.
     */
    private List<Map<String,Object>> readSqlFile(long pkgId, String fullVer, SqlScript sqlScript, DeployResult result) throws IOException {
        StringBuilder sb = new StringBuilder();
        File file = new File(sqlScript.getFilePath());
        if (file.isFile() && file.exists()) {
            try (
                    FileInputStream is = new FileInputStream(file);
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(isr);
            ) {
                String lineTXT = null;
                while ((lineTXT = bufferedReader.readLine()) != null) {
                    sb.append(lineTXT.trim());
                }
            }
        } else {
            String msg =  String.format(ResManager.loadKDString("文件%s不存在！", "DeplayDataModelBase_21", BOS_MSERVICE_FORM), sqlScript.getFilePath());
            result.addError(msg);
            DeployLog.error(pkgId, fullVer, DeployCategory.Script, msg, null);
        }
        if (sb.length() <= 0) {
            return new ArrayList<>(0);
        }
        // Each element is read by BatchExcutorOne as a map with the keys columns, insertSql,
        // deleteSql, delParams and insParams.
        return SerializationUtils.fromJsonString(sb.toString(), List.class);
    }


    /**
     * One parsed entry of a columns spec: type holds the code chosen in parseColumns, and index is
     * the position of the value within each insParams row.
     */
    static class Column {
        private String name;
        private int type;
        private int index;

        public Column () {}

        public Column (String name, int type, int index){
            this.name=name;
            this.type=type;
            this.index=index;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

    }

    public boolean isDbrouteErrorLevel() {
        return dbrouteErrorLevel;
    }

    public void setDbrouteErrorLevel(boolean dbrouteErrorLevel) {
        this.dbrouteErrorLevel = dbrouteErrorLevel;
    }
}
