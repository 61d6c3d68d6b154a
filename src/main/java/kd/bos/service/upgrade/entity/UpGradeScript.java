/*
 * Keeps a fixed list of KSQL statements that add columns to deployment and version tables, and
 * runs them in list order against the meta database. Each statement is guarded by an IF NOT EXISTS
 * check on KSQL_USERCOLUMNS, so running the list again does not add a column twice.
 */
package kd.bos.service.upgrade.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ExceptionUtils;

/**
 *  升级脚本类，存放升级前或升级后需要执行升级脚本
 *
 * */
public class UpGradeScript {
    /**
     * Filled once by the static block; list order is the execution order.
     */
    private static List<String> sqlList = new ArrayList<>();

    static{
        sqlList.add("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_BAS_APPVERSION' AND KSQL_COL_NAME IN ('FDBVERSION')) ALTER TABLE T_BAS_APPVERSION ADD (FDBVERSION VARCHAR(18) DEFAULT ' ' NOT NULL );");
        sqlList.add("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_BAS_DEPLOYINFO' AND KSQL_COL_NAME ='FDPKGID') ALTER TABLE T_BAS_DEPLOYINFO ADD (FDPKGID BIGINT DEFAULT 0 NOT NULL );");
        sqlList.add("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_BAS_DEPLOYINFO' AND KSQL_COL_NAME ='FUPGRADEID') ALTER TABLE T_BAS_DEPLOYINFO ADD (FUPGRADEID BIGINT DEFAULT 0 NOT NULL );");
        sqlList.add("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_BAS_DEPLOYINFO' AND KSQL_COL_NAME ='FPHASE') ALTER TABLE T_BAS_DEPLOYINFO ADD (FPHASE CHAR(1) DEFAULT 'R' NOT NULL );");
        sqlList.add("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_BAS_INDUSTRY_VERSION' AND KSQL_COL_NAME ='FFULLVERSION') ALTER TABLE T_BAS_INDUSTRY_VERSION ADD (FFULLVERSION VARCHAR(50) DEFAULT ' ' NOT NULL );");
    }

    /**
     * Each statement runs in its own new transaction, so statements that already succeeded stay
     * applied when a later one fails. The first failure stops the loop and is rethrown as a
     * KDException carrying its message and stack trace text.
     */
    public static void executeScript(){
        for(String sql : sqlList){
            try (TXHandle h = TX.requiresNew()) {
                DB.execute(DBRoute.meta, sql, null);
            } catch (Exception e) {
                String msg=String.format("deploy script error -- error:%s -- Stack:%s ", e.getMessage(), ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new KDException(e, BosErrorCode.bOS, new Object[] { msg, e });
            }
        }
    }
}
