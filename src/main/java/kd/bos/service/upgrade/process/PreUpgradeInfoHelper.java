/*
 * Creates the upgrade bookkeeping tables in the meta database when they are missing, and writes
 * two kinds of records from an UpgradeContext. The pre-upgrade record lives in T_BAS_DEPLOYMENT,
 * keyed by the upgrade id. The deploy record is a DeployInfo keyed by the task id. Both map the
 * context's result to a one-character status: '0' when any error was collected, '5' when there
 * were only warnings, '1' otherwise. createTableIfNotExists should run before either save method,
 * because the saves assume T_BAS_DEPLOYMENT exists.
 */
package kd.bos.service.upgrade.process;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.PreUpgradeInfo;

/**
 * 存储升级记录，升级记录分为预升级记录(T_BAS_DEPLOYMENT)和升级记录；
 * 所需的表在缺失时提前创建
 */
public class PreUpgradeInfoHelper {

    private static final Log log = LogFactory.getLog(PreUpgradeInfoHelper.class);

    /**
     * Idempotent: each create method returns early when its table is already present, so this can
     * be called on every startup.
     */
    public static void createTableIfNotExists() {
        createTable();
        // 升级预备信息表
        createPrepDataTable();
    }

    /**
     * Only the table existence check guards this one, so a table created between the check and the
     * execute makes the CREATE fail and rethrow.
     */
    private static void createTable() {
        // 历史升级信息表
        String table = "T_BAS_DEPLOYMENT";
        if (DB.exitsTable(DBRoute.meta, table)) {
            return;
        }

        // FPHASE holds a single character, which is why callers store only the first character of
        // the phase value. FSTATUS is also one character.
        String sql = "CREATE TABLE " + table +
                " (FID BIGINT DEFAULT 0 NOT NULL PRIMARY KEY, " +
                "FPKNAME      NVARCHAR(50)  DEFAULT ' '        NOT NULL, " +
                "FVERSION     VARCHAR(20)   DEFAULT ' '        NOT NULL, " +
                "FPHASE       CHAR(1)       DEFAULT 'R'        NOT NULL, " +
                "FSTATUS      CHAR(1)       DEFAULT '1'        NOT NULL, " +
                "FCREATETIME  DATETIME      DEFAULT GETDATE()  NOT NULL) ";

        try {
            DB.execute(DBRoute.meta, sql);
        } catch (Throwable e) {
            log.error(String.format("create table %s error", table), e);
            // The failure is logged and then rethrown, so the caller's upgrade stops rather than
            // going on without the table.
            throw e;
        }
    }

    private static void createRecordTable() {
        // 1.单据引入升级包对应的操作记录表
        createAppRecordTable();

        // 2.单据系统字段变更影响的单据的操作记录表
        createDymRecordTable();
    }

    /**
     * FDATA is an NCLOB for large prepared payloads. The three indexes cover lookups by upgrade
     * id, data type and file type.
     */
    private static void createPrepDataTable() {
        // 升级预备信息表
        String table = "T_BAS_UPGRADEPREPDATA";
        if (DB.exitsTable(DBRoute.meta, table)) {
            return;
        }

        // Besides the Java-side existence check, the statement itself checks KSQL_USERTABLES, so a
        // second caller racing past the first check is skipped by the database instead of failing.
        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_BAS_UPGRADEPREPDATA') " +
                " CREATE TABLE T_BAS_UPGRADEPREPDATA(" +
                " FPKID       BIGINT       DEFAULT  0         NOT NULL  PRIMARY KEY," +
                " FTASKID     BIGINT       DEFAULT  0         NOT NULL," +
                " FUPGRADEID  BIGINT       DEFAULT  0         NOT NULL," +
                " FFILETYPE   INT          DEFAULT  0         NOT NULL," +
                " FDATATYPE   CHAR(1)      DEFAULT  '0'       NOT NULL," +
                " FDATA       NCLOB,                                    FCREATETIME DATETIME     DEFAULT GETDATE()  NOT NULL)";

        String indexSql = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_BAS_UPGRADEPREPDATA' AND KSQL_INDNAME = 'IDX_BAS_UPGRADEPREP_FUPGRADEID')\n" +
                " CREATE INDEX IDX_BAS_UPGRADEPREP_FUPGRADEID ON T_BAS_UPGRADEPREPDATA (FUPGRADEID );";

        String indexSql2 = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_BAS_UPGRADEPREPDATA' AND KSQL_INDNAME = 'IDX_BAS_UPGRADEPREPD_FDATATYPE')\n" +
                " CREATE INDEX IDX_BAS_UPGRADEPREPD_FDATATYPE ON T_BAS_UPGRADEPREPDATA (FDATATYPE );";

        String indexSql3 = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_BAS_UPGRADEPREPDATA' AND KSQL_INDNAME = 'IDX_BAS_UPGRADEPREPD_FFILETYPE')\n" +
                " CREATE INDEX IDX_BAS_UPGRADEPREPD_FFILETYPE ON T_BAS_UPGRADEPREPDATA (FFILETYPE );";

        // The order matters: the indexes reference the table, so the CREATE TABLE must run first.
        // A failure at any step aborts the remaining ones, and the error is rethrown.
        try {
            DB.execute(DBRoute.meta, sql);
            DB.execute(DBRoute.meta, indexSql);
            DB.execute(DBRoute.meta, indexSql2);
            DB.execute(DBRoute.meta, indexSql3);
        } catch (Throwable e) {
            log.error("create table T_BAS_UPGRADEPREPDATA error", e);
            throw e;
        }
    }

    /**
     * Same pattern as the other record table: an early return when the table exists, a guarded
     * CREATE, then indexes on FUPGRADEID and FID.
     */
    private static void createDymRecordTable() {
        String table = "T_BAS_REBUILDDYMRECORD";
        if (DB.exitsTable(DBRoute.meta, table)) {
            return;
        }

        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_BAS_REBUILDDYMRECORD') " +
                " CREATE TABLE T_BAS_REBUILDDYMRECORD(" +
                " FPKID       BIGINT       DEFAULT  0         NOT NULL  PRIMARY KEY," +
                " FID         VARCHAR(36)  DEFAULT  ' '       NOT NULL," +
                " FUPGRADEID  BIGINT       DEFAULT  0         NOT NULL," +
                " FENTITYID   VARCHAR(36)  DEFAULT  ' '       NOT NULL," +
                " FNUMBER     VARCHAR(36)  DEFAULT  ' '       NOT NULL," +
                " FOLDNUMBER  VARCHAR(36)  DEFAULT  ' '       NOT NULL," +
                " FTABLENAME  VARCHAR(36)  DEFAULT  ' '       NOT NULL," +
                " FMODELTYPE  VARCHAR(50)  DEFAULT  ' '       NOT NULL," +
                " FCREATETIME DATETIME     DEFAULT GETDATE()  NOT NULL)";

        String indexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_BAS_REBUILDDYMRECORD' AND KSQL_INDNAME = 'IDX_REBUILDDYMRECORD_UPGRADEID') " +
                " CREATE INDEX IDX_REBUILDDYMRECORD_UPGRADEID ON T_BAS_REBUILDDYMRECORD (FUPGRADEID);";

        String indexSql2 = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_BAS_REBUILDDYMRECORD' AND KSQL_INDNAME = 'IDX_REBUILDDYMRECORD_ID') " +
                " CREATE INDEX IDX_REBUILDDYMRECORD_ID ON T_BAS_REBUILDDYMRECORD (FID);";

        try {
            DB.execute(DBRoute.meta, sql);
            DB.execute(DBRoute.meta, indexSql);
            DB.execute(DBRoute.meta, indexSql2);
        } catch (Throwable e) {
            log.error("create table T_BAS_REBUILDDYMRECORD error", e);
            throw e;
        }
    }

    private static void createAppRecordTable() {
        String table = "T_BAS_REBUILDAPPRECORD";
        if (DB.exitsTable(DBRoute.meta, table)) {
            return;
        }

        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_BAS_REBUILDAPPRECORD') " +
                " CREATE TABLE T_BAS_REBUILDAPPRECORD(" +
                " FPKID       BIGINT       DEFAULT  0          NOT NULL  PRIMARY KEY," +
                " FID         VARCHAR(36)  DEFAULT  ' '        NOT NULL," +
                " FUPGRADEID  BIGINT       DEFAULT  0          NOT NULL," +
                " FMASTERID   VARCHAR(36)  DEFAULT  ' '        NOT NULL," +
                " FNUMBER     VARCHAR(50)  DEFAULT  ' '        NOT NULL," +
                " FOLDNUMBER  VARCHAR(50)  DEFAULT  ' '        NOT NULL," +
                " FCREATETIME DATETIME     DEFAULT  GETDATE()  NOT NULL)";

        String indexSql = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_BAS_REBUILDAPPRECORD' AND KSQL_INDNAME = 'IDX_REBUILDAPPRECORD_UPGRADEID') " +
                " CREATE INDEX IDX_REBUILDAPPRECORD_UPGRADEID ON T_BAS_REBUILDAPPRECORD (FUPGRADEID);";

        String indexSql2 = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_BAS_REBUILDAPPRECORD' AND KSQL_INDNAME = 'IDX_REBUILDAPPRECORD_ID') " +
                " CREATE INDEX IDX_REBUILDAPPRECORD_ID ON T_BAS_REBUILDAPPRECORD (FID);";

        try {
            DB.execute(DBRoute.meta, sql);
            DB.execute(DBRoute.meta, indexSql);
            DB.execute(DBRoute.meta, indexSql2);
        } catch (Throwable e) {
            log.error("create table T_BAS_REBUILDAPPRECORD error", e);
            throw e;
        }
    }

    /**
     * Upserts the pre-upgrade row. The first call for an upgrade id inserts a full PreUpgradeInfo
     * through the ORM. Later calls update only phase and status, so the package name, version and
     * create time from the first save are kept.
     */
    public static void savePreUpgradeInfo(UpgradeContext context) {
        String querySql = "SELECT FID FROM T_BAS_DEPLOYMENT WHERE FID = ?";
        // ResultSet::next returns true when a row with this FID exists, so the query itself yields
        // the existence flag.
        Boolean exits = DB.query(DBRoute.meta, querySql, new Object[]{context.getUpgradeId()}, ResultSet::next);

        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(PreUpgradeInfo.class);
        if (!exits) {
            PreUpgradeInfo preUpgradeInfo = new PreUpgradeInfo();
            preUpgradeInfo.setId(context.getUpgradeId());
            preUpgradeInfo.setPkName(context.getParam().getProductNumber());
            preUpgradeInfo.setVersion(context.getParam().getFullVer());
            // A new record is given status '0' or '5' only when errors or warnings exist.
            // Otherwise the status is left as PreUpgradeInfo sets it.
            if (context.getResult().getError().size() > 0) {
                preUpgradeInfo.setStatus("0");
            } else if (context.getResult().getWarn().size() > 0) {
                preUpgradeInfo.setStatus("5");
            }
            preUpgradeInfo.setPhase(context.getUpgradePhase().getValue().charAt(0));
            preUpgradeInfo.setCreateTime(new Date());
            BusinessDataWriter.save(dataEntityType, new Object[]{preUpgradeInfo});
        } else {
            String updateSql = "UPDATE T_BAS_DEPLOYMENT SET FPHASE = ?, FSTATUS = ? WHERE FID = ?";
            // The nested ternary gives '0' when any error exists, even if warnings exist too. It
            // gives '5' for warnings alone and '1' when both lists are empty.
            DB.execute(DBRoute.meta, updateSql, new Object[]{
                    context.getUpgradePhase().getValue().charAt(0),
                    (context.getResult().getError().size() > 0) ? '0' : (context.getResult().getWarn().size() > 0) ? '5' : '1',
                    context.getUpgradeId()});
        }
    }

    /**
     * Builds a DeployInfo for the task from the full version string and the result status, then
     * persists it through DeployInfo.saveDeployInfo.
     */
    public static void saveDeployInfo(UpgradeContext context) {
        DeployInfo info = new DeployInfo();
        String fullVer = context.getParam().getFullVer();
        String[] verStr = fullVer.split("\\.");
        String iteration = verStr.length > 2 ? verStr[2] : "0";
        String ver = String.format("%s.%s", verStr[0], verStr[1]);
        String patch = verStr.length > 3 ? verStr[3] : "0";
        info.setId(context.getParam().getTaskId());
        info.setVer(ver);
        info.setIteration(iteration);
        info.setPatch(patch);
        info.setExecTime(new Date());
        info.setResult('1');

        List<String> error = context.getResult().getError();
        if (!error.isEmpty()) {
            info.setResult('0');
        }
        // Checking for '1' stops warnings from overriding an error result, so errors take
        // precedence and the result stays '0'.
        if (info.getResult() == '1' && context.getResult().getWarn().size() > 0) {
            info.setResult('5');
        }

        info.setUpgradeId(context.getUpgradeId());
        info.setPhase(context.getUpgradePhase().getValue().charAt(0));
        info.setIsv(context.getParam().getIsv());
        DeployInfo.saveDeployInfo(info);
    }
}
