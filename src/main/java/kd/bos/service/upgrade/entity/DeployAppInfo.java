/*
 * One app of a deploy package: its scripts, preset-data folders and metadata folders as the
 * package lists them, its outcome (2 not yet run, 1 done, 0 failed) and its progress. As an ORM
 * entity it is the app row under its package in T_BAS_DEPLOYINFOENTRY; checkCreateTable creates
 * that table when it is missing.
 */
package kd.bos.service.upgrade.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * The seven getters that carry SimplePropertyAttribute match the seven columns that
 * checkCreateTable creates. description, deployInfo, the file lists and the progress values have
 * no column in that table.
 */
@DataEntityTypeAttribute(tableName = "T_BAS_DEPLOYINFOENTRY", dbRouteKey = "sys.meta")
public class DeployAppInfo {
	/**
	 * Used only by checkCreateTable. The annotation above spells the same name as a literal, so a
	 * rename has to change both.
	 */
	private static final String T_BAS_DEPLOYINFOENTRY = "T_BAS_DEPLOYINFOENTRY";

	private long id;
	private long pkgId;
	private String name;
	private String description;
	private String pkgName;
	private String ver;
	/**
	 * 2 matches the FRESULT column default, so an app that has not run yet reads the same in
	 * memory and in the table.
	 */
	private int result = 2;
	/**
	 * Defaults to the moment the object was built, unless setExecTime replaces it.
	 */
	private Date execTime = new Date();
	private DeployInfo deployInfo;
	/**
	 * The lists are final and filled by callers through their getters. getProgVal counts an empty
	 * list as a part that is already done.
	 */
	private final List<DeployScriptInfo> scriptInfoList = new ArrayList<>();
	private final List<String> xmlFileList = new ArrayList<>();
	private final List<String> metaFileList = new ArrayList<>();
	/**
	 * getProgVal uses this value only when it equals one. Setting, say, 0.5 does not change what
	 * getProgVal returns.
	 */
	private BigDecimal progVal = BigDecimal.ZERO;
	/**
	 * Read by getProgVal only while xmlFileList is not empty, and the same holds for metaProgVal
	 * with metaFileList.
	 */
	private BigDecimal xmlProgVal = BigDecimal.ZERO;
	private BigDecimal metaProgVal = BigDecimal.ZERO;

	public DeployAppInfo() {
	}

	public DeployAppInfo(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Returns true only when this call created the table, and false when it already existed. The
	 * DDL runs under a TX.notSupported handle, which try-with-resources closes.
	 */
	public static boolean checkCreateTable() {
		if (DB.exitsTable(DBRoute.meta, T_BAS_DEPLOYINFOENTRY)) {
			return false;
		}
		try (TXHandle h = TX.notSupported()) {
			DB.execute(DBRoute.meta, "create table " + T_BAS_DEPLOYINFOENTRY + " (FID bigint not null primary key, FPKGID bigint not null,"
					+ " FNAME varchar(50) not null, FPKGNAME varchar(500) default ' ' not null, FVER varchar(50) default ' ' not null,"
					+ " FRESULT int default 2 not null, FEXECTIME datetime)", null);
		} catch (Exception e) {
			// Any failure of the DDL is thrown as a KDException with a localized message, so the
			// method never returns true for a table it failed to create.
			throw new KDException(e, BosErrorCode.bOS,
					ResManager.loadKDString("建表 T_BAS_DEPLOYINFOENTRY 失败", "DeployAppInfo_0", "bos-mservice-form"));
		}
		return true;
	}

	/**
	 * 1 once the app is set done; else the mean of its script, preset-data and metadata progress,
	 * where a part with nothing to do counts as done.
	 */
	public BigDecimal getProgVal() {
		// compareTo, unlike BigDecimal.equals, ignores scale, so 1 and 1.00 both count as done.
		if (progVal.compareTo(BigDecimal.ONE) == 0) {
			return progVal;
		}
		long finished = scriptInfoList.stream().filter(DeployScriptInfo::isFinished).count();
		// Scale 10, half-even: 2 of 3 scripts finished gives 0.6666666667.
		BigDecimal script = scriptInfoList.isEmpty() ? BigDecimal.ONE
				: new BigDecimal(finished).divide(new BigDecimal(scriptInfoList.size()), 10, RoundingMode.HALF_EVEN);
		BigDecimal xml = xmlFileList.isEmpty() ? BigDecimal.ONE : xmlProgVal;
		BigDecimal meta = metaFileList.isEmpty() ? BigDecimal.ONE : metaProgVal;
		// Example: scripts 2/3, no preset-data folders (counted as 1), metadata progress 0.4. That
		// gives (0.6666666667 + 1 + 0.4) / 3 = 0.6888888889. An app with nothing in any list
		// yields 1.
		return script.add(xml).add(meta).divide(new BigDecimal(3), 10, RoundingMode.HALF_EVEN);
	}

	public void setProgVal(BigDecimal progVal) {
		this.progVal = progVal;
	}

	public void setXmlProgVal(BigDecimal xmlProgVal) {
		this.xmlProgVal = xmlProgVal;
	}

	public void setMetaProgVal(BigDecimal metaProgVal) {
		this.metaProgVal = metaProgVal;
	}

	@SimplePropertyAttribute(isPrimaryKey = true, alias = "FID", dbType = Types.BIGINT)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias = "FPKGID", dbType = Types.BIGINT)
	public long getPkgId() {
		return pkgId;
	}

	public void setPkgId(long pkgId) {
		this.pkgId = pkgId;
	}

	@SimplePropertyAttribute(alias = "FNAME", dbType = Types.VARCHAR)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Set only by the two-argument constructor, and not stored in the table.
	 */
	public String getDescription() {
		return description;
	}

	@SimplePropertyAttribute(alias = "FPKGNAME", dbType = Types.VARCHAR)
	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	@SimplePropertyAttribute(alias = "FVER", dbType = Types.VARCHAR)
	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	@SimplePropertyAttribute(alias = "FRESULT", dbType = Types.INTEGER)
	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	@SimplePropertyAttribute(alias = "FEXECTIME", dbType = Types.TIMESTAMP)
	public Date getExecTime() {
		return execTime;
	}

	public void setExecTime(Date execTime) {
		this.execTime = execTime;
	}

	public DeployInfo getDeployInfo() {
		return deployInfo;
	}

	public void setDeployInfo(DeployInfo deployInfo) {
		this.deployInfo = deployInfo;
	}

	/**
	 * Returns the list itself, so anything added to it changes the denominator that getProgVal
	 * divides by.
	 */
	public List<DeployScriptInfo> getScriptInfoList() {
		return scriptInfoList;
	}

	/** The absolute paths of the app's preset-data folders. */
	public List<String> getXmlFileList() {
		return xmlFileList;
	}

	/** The absolute paths of the app's metadata folders. */
	public List<String> getMetaFileList() {
		return metaFileList;
	}
}
