/*
 * One script (or preset-data file) of an app in a deploy package. As an ORM entity it is the
 * record of a script that ran, in T_BAS_DEPLOYINFODETAIL under its app row; existScript reads the
 * file names already run for an app, so a second deploy skips them. checkCreateTable creates the
 * table when it is missing, and checkTableCount tells whether it holds no history yet.
 */
package kd.bos.service.upgrade.entity;

import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The six annotated getters match the six columns that checkCreateTable creates. sqlScript,
 * batchSql, bigTable and finished exist only in memory.
 */
@DataEntityTypeAttribute(tableName = "T_BAS_DEPLOYINFODETAIL", dbRouteKey = "sys.meta")
public class DeployScriptInfo {
	/**
	 * Shared by the three static methods. The annotation repeats the name as a literal.
	 */
	private static final String T_BAS_DEPLOYINFODETAIL = "T_BAS_DEPLOYINFODETAIL";

	private long id;
	private long entryId;
	/**
	 * existScript looks rows up by FAPPID = DeployAppInfo.getName(). A script is recognised as
	 * already run only if the value stored here is the app's name.
	 */
	private String appId;
	private String fileName;
	private Date execTime;
	private String ver;
	private SqlScript sqlScript;
	private boolean batchSql;
	private boolean bigTable;
	/**
	 * volatile, so a flag that finish sets on one thread is seen by a getProgVal running on
	 * another without locking.
	 */
	private volatile boolean finished;

	/**
	 * Returns true only when this call created the table. A failed create is thrown as a
	 * KDException, never returned as false.
	 */
	public static boolean checkCreateTable() {
		if (DB.exitsTable(DBRoute.meta, T_BAS_DEPLOYINFODETAIL)) {
			return false;
		}
		try (TXHandle h = TX.notSupported()) {
			DB.execute(DBRoute.meta, "create table " + T_BAS_DEPLOYINFODETAIL + " (FID bigint not null primary key, FENTRYID bigint not null,"
					+ " FAPPID varchar(50) not null, FFILENAME varchar(500) not null, FEXECTIME datetime, FVER varchar(50) default ' ' not null)", null);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS,
					ResManager.loadKDString("建表 T_BAS_DEPLOYINFODETAIL 失败", "DeployScriptInfo_0", "bos-mservice-form"));
		}
		return true;
	}

	public static boolean checkTableCount() {
		// count(1) always yields one row, so the result depends only on the count: 0 rows gives
		// true and 5 rows gives false.
		return DB.query(DBRoute.meta, "select count(1) from " + T_BAS_DEPLOYINFODETAIL, rs -> rs.next() && rs.getLong(1) == 0);
	}

	/**
	 * Matches on the app alone, not on FVER, so a file run under any earlier version is reported
	 * too. An app with no history gets an empty set.
	 */
	public static Collection<String> existScript(DeployAppInfo appInfo) {
		return DB.query(DBRoute.meta, "select FFILENAME from " + T_BAS_DEPLOYINFODETAIL + " where FAPPID = ?",
				new Object[] { appInfo.getName() }, rs -> {
					// A set, so a file name recorded twice for the app appears once.
					Set<String> names = new HashSet<>();
					while (rs.next()) {
						names.add(rs.getString(1));
					}
					return names;
				});
	}

	@SimplePropertyAttribute(isPrimaryKey = true, alias = "FID", dbType = Types.BIGINT)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias = "FENTRYID", dbType = Types.BIGINT)
	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	@SimplePropertyAttribute(alias = "FAPPID", dbType = Types.VARCHAR)
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@SimplePropertyAttribute(alias = "FFILENAME", dbType = Types.VARCHAR)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@SimplePropertyAttribute(alias = "FEXECTIME", dbType = Types.TIMESTAMP)
	public Date getExecTime() {
		return execTime;
	}

	public void setExecTime(Date execTime) {
		this.execTime = execTime;
	}

	@SimplePropertyAttribute(alias = "FVER", dbType = Types.VARCHAR)
	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public SqlScript getSqlScript() {
		return sqlScript;
	}

	public void setSqlScript(SqlScript sqlScript) {
		this.sqlScript = sqlScript;
	}

	public boolean isBatchSql() {
		return batchSql;
	}

	public void setBatchSql(boolean batchSql) {
		this.batchSql = batchSql;
	}

	public boolean isBigTable() {
		return bigTable;
	}

	public void setBigTable(boolean bigTable) {
		this.bigTable = bigTable;
	}

	public boolean isFinished() {
		return finished;
	}

	/** Marks the script handled, for the app's progress. */
	public void finish() {
		// One-way: nothing here clears the flag again.
		finished = true;
	}
}
