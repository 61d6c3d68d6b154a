/*
 * Maps one deployment record to T_BAS_DEPLOYINFO on the sys.meta route through the annotations on
 * its getters. It also carries runtime state: an ordered map of per-app infos, a cached progress
 * value and cached database routes. Static helpers create the table when it is missing, convert
 * T_BAS_SQLVERSION rows into linked deploy, app and script records, and replace a record by
 * deleting and re-saving it. A static flag taken from configuration decides how many of those rows
 * the conversion reads.
 */
package kd.bos.service.upgrade.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

@DataEntityTypeAttribute(tableName = "T_BAS_DEPLOYINFO", dbRouteKey = "sys.meta")
public class DeployInfo {

	/**
	 * Decides what upgradeData10 reads: false, the default, selects only FVER '1.0' rows, and true
	 * selects every row. Boolean.parseBoolean yields false for a missing property or any text
	 * other than "true" in any case.
	 */
	private static boolean upgradeAll = false;

	private static String deploy_sqlvsersion_upgrade_all = "deploy.sqlvsersion.upgrade.all";

	static {
		upgradeAll = Boolean.parseBoolean(System.getProperty(deploy_sqlvsersion_upgrade_all));
		// 配置变更时重新读取是否升级全部脚本
		ConfigurationUtil.observeChange(deploy_sqlvsersion_upgrade_all, new ConfigurationChangeListener() {
			// Recomputes the flag from the system property each time the key changes, so the next
			// upgradeData10 call sees the current setting; newValue itself is not read.
			public void onChange(Object key, Object newValue) {
				DeployInfo.upgradeAll = Boolean.parseBoolean(System.getProperty(DeployInfo.deploy_sqlvsersion_upgrade_all));
			}
		});
	}

	/**
	 * Returns the stored value once it equals 1; compareTo is used, so 1.0000000000 also matches.
	 * With no apps it returns 1 without storing it. Otherwise each finished app adds 1 and each
	 * unfinished app adds its own value. The sum is then divided by the count at 10 decimals,
	 * HALF_EVEN, and stored. Two finished apps give 2 / 2 = 1, which is kept from then on.
	 */
	public BigDecimal getProgVal() {
		if (progVal.compareTo(new BigDecimal(1)) == 0) {
			return progVal;
		}
		if (appMap.size() == 0) {
			return new BigDecimal(1);
		}
		BigDecimal sum = new BigDecimal(0);
		for (DeployAppInfo app : appMap.values()) {
			if (app.getProgVal().compareTo(new BigDecimal(1)) == 0) {
				sum = sum.add(new BigDecimal(1));
			} else {
				sum = sum.add(app.getProgVal());
			}
		}
		progVal = sum.divide(new BigDecimal(appMap.size()), 10, RoundingMode.HALF_EVEN);
		return progVal;
	}
	public void setProgVal(BigDecimal progVal) {
		this.progVal = progVal;
	}
	
	/**
	 * Keyed by app name in insertion order. Adding a name that is already present replaces its
	 * entry but keeps its position. getApp hands out this same map.
	 */
	private Map<String, DeployAppInfo> appMap = new LinkedHashMap<>();
	/**
	 * 部署单ID
	 */
	private long id;
	/**
	 * 部署单文件名称
	 */
	private String name;
	/**
	 * 此部署单的版本
	 */
	private String ver;
	/**
	 * 此部署单的迭代
	 */
	private String iteration;
	/**
	 * 此部署单的补丁
	 */
	private String patch;
	/**
	 * 此部署单的执行时间
	 */
	private Date execTime;
	/**
	 * 此部署单的包名称(原始文件名称)
	 */
	private String fileName;
	/**
	 * 此部署单所属ISV
	 */
	private String isv;
	/**
	 * 此部署单部属结果
	 */
	private char result;
	
	private String description;

	private String productNumber;
	
	private long deployPackageId;
	
	private boolean isUndo;
	
	private long upgradeId;
	
	/**
	 * Returns true only when it had to create the table, and false when the table already existed.
	 */
	public static boolean checkCreateTable() {
		if (!DB.exitsTable(DBRoute.meta, T_BAS_DEPLOYINFO)) {
			createTable();
			return true;
		}
		return false;
	}

	protected static String T_BAS_DEPLOYINFO = "T_BAS_DEPLOYINFO";

	private static void createTable() {
		try (TXHandle h = TX.notSupported()) {
			// Defines the columns FID through FISV. FITERATION defaults to a single space, the
			// same value upgradeData10 writes.
			String sqlCreateTable = "create table " + T_BAS_DEPLOYINFO
					+ " (FID bigint not null primary key, FNAME                varchar(50)          not null, FVER                 varchar(10)          not null, FITERATION           varchar(10)          not null default ' ', FEXECTIME            datetime             not null, FFILENAME            varchar(500)         not null, FRESULT              char(1)              not null, FISV                 varchar(50)          not null ) ";
			DB.execute(DBRoute.meta, sqlCreateTable, null);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS,
					ResManager.loadKDString("建表 T_BAS_DEPLOYINFO 失败", "DeployInfo_0", "bos-mservice-form"));
		}
	}

	/**
	 * Converts T_BAS_SQLVERSION rows into DeployInfo, DeployAppInfo and DeployScriptInfo records
	 * linked by generated ids (script entryId to app id, app pkgId to package id), then saves all
	 * three sets. Every row is read and grouped before any save, so a failure in the query or in
	 * grouping writes nothing.
	 */
	public static void upgradeData10() {

		String sql = "select FID, FVER, FFILENAME, EXECTIME, FAPPID, PKNAME" + " from T_BAS_SQLVERSION"
				+ " where FVER = '1.0' ";
		if (upgradeAll) {
			sql = "select FID, FVER, FFILENAME, EXECTIME, FAPPID, PKNAME" + " from T_BAS_SQLVERSION";
		}

	    // Rows are keyed by FID, and column positions 1 to 6 must follow the order of the select
	    // list.
	    Map<Long, Map<String, Object>> res = DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
	        @Override
	        public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
	        	Map<Long, Map<String, Object>> res = new HashMap<>(16);
	            while (rs.next()) {
	            	Map<String, Object> dataMap = new HashMap<>();
	            	long id = rs.getLong(1);
	            	dataMap.put("FID", id);
	            	dataMap.put("FVER", rs.getString(2));
	            	dataMap.put("FFILENAME", rs.getString(3));
	            	dataMap.put("EXECTIME", rs.getTimestamp(4));
	            	dataMap.put("FAPPID", rs.getString(5));
	            	dataMap.put("PKNAME", rs.getString(6));
	            	res.put(id, dataMap);
	            } 
	            return res;
	        }
	    });
	    
	    
	    // Each map deduplicates: one package per PKNAME, one app per app id, one script per file
	    // name, each built from the first row seen. Rows come out in HashMap order, so which row
	    // counts as first is not fixed.
	    Map<String, DeployInfo> deployInfoMap = new HashMap<>();
	    Map<String, DeployAppInfo> deployAppInfoMap = new HashMap<>();
	    Map<String, DeployScriptInfo> deployScriptInfoMap = new HashMap<>();
	    
		for (Map.Entry<Long, Map<String, Object>> entry : res.entrySet()) {
			
			String pkName = (String) entry.getValue().get("PKNAME");
			String ver = (String) entry.getValue().get("FVER");
			Date execTime = (Date) entry.getValue().get("EXECTIME");
			
			DeployInfo dpi = deployInfoMap.get(pkName);
			// A new package gets a global id, iteration ' ' and result '1'. Its ver and execTime
			// come from whichever of its rows is reached first.
			if (dpi == null) {
				dpi = new DeployInfo();
				dpi.setId(DB.genGlobalLongId());
				dpi.setName(pkName);
				dpi.setVer(ver);
				dpi.setIteration(" ");
				dpi.setExecTime(execTime);
				dpi.setFileName(pkName);
				dpi.setResult('1');
				deployInfoMap.put(pkName, dpi);
			}
			
			String app = (String) entry.getValue().get("FAPPID");
			// Keeps the text after the first dash: 'a-b' and 'a-b-c' both give 'b', while 'ab'
			// stays 'ab'. A null FAPPID throws NullPointerException here, before anything is
			// saved.
			String[] appTmpStr = app.split("-");
			if (appTmpStr.length > 1) {
				app = appTmpStr[1];
			}
			// Apps are keyed by app id alone, so an app whose rows span several packages is linked
			// only to the package of its first row.
			DeployAppInfo appInfo = deployAppInfoMap.get(app);
			if (appInfo == null) {
				appInfo = new DeployAppInfo(app, "");
				appInfo.setId(DB.genGlobalLongId());
				appInfo.setPkgId(dpi.getId());
				appInfo.setPkgName(pkName);
				appInfo.setVer(ver);
				deployAppInfoMap.put(app, appInfo);
			}
			
			String fileName = (String) entry.getValue().get("FFILENAME");
			// Scripts are keyed by file name alone, so rows with the same file name under other
			// apps merge into the first script.
			DeployScriptInfo scriptInfo = deployScriptInfoMap.get(fileName);
			if (scriptInfo == null) {
				scriptInfo = new DeployScriptInfo();
				scriptInfo.setId(DB.genGlobalLongId());
				scriptInfo.setEntryId(appInfo.getId());
				scriptInfo.setAppId(app);
				scriptInfo.setFileName(fileName);
				scriptInfo.setExecTime(execTime);
				scriptInfo.setVer(ver);
				deployScriptInfoMap.put(fileName, scriptInfo);
			}
		}
		
		IDataEntityType deployInfoType = OrmUtils.getDataEntityType(DeployInfo.class);
		IDataEntityType appInfoType = OrmUtils.getDataEntityType(DeployAppInfo.class);
		IDataEntityType scriptInfoType = OrmUtils.getDataEntityType(DeployScriptInfo.class);
		// All three saves run inside one new transaction handle, and any failure is rethrown as
		// KDException with a localized message.
		try (TXHandle h = TX.requiresNew()) {
			BusinessDataWriter.save(deployInfoType, deployInfoMap.values().toArray());
			BusinessDataWriter.save(appInfoType, deployAppInfoMap.values().toArray());
			BusinessDataWriter.save(scriptInfoType, deployScriptInfoMap.values().toArray());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS,
					ResManager.loadKDString("保存升级数据失败！", "DeployInfo_1", "bos-mservice-form"));
		}
		
	}
	@SimplePropertyAttribute(isPrimaryKey = true, alias = "FID", dbType = Types.BIGINT)
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	@SimplePropertyAttribute(alias = "FNAME", dbType = Types.VARCHAR)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@SimplePropertyAttribute(alias = "FVER", dbType = Types.VARCHAR)
	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	@SimplePropertyAttribute(alias = "FITERATION", dbType = Types.VARCHAR)
	public String getIteration() {
		return iteration;
	}

	public void setIteration(String iteration) {
		this.iteration = iteration;
	}

	public String getPatch() {
		return patch;
	}

	public void setPatch(String patch) {
		this.patch = patch;
	}

	/**
	 * Joins ver, iteration and patch with dots. String.format prints null as "null", so ver '1.0',
	 * iteration ' ' and an unset patch give "1.0. .null".
	 */
	public String getFullVer() {
		return String.format("%s.%s.%s", ver, iteration, patch);
	}

	@SimplePropertyAttribute(alias = "FEXECTIME", dbType = Types.DATE)
	public Date getExecTime() {
		return execTime;
	}

	public void setExecTime(Date execTime) {
		this.execTime = execTime;
	}

	@SimplePropertyAttribute(alias = "FFILENAME", dbType = Types.VARCHAR)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@SimplePropertyAttribute(alias = "FISV", dbType = Types.VARCHAR)
	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	@SimplePropertyAttribute(name = "Result", alias = "FRESULT", dbType = Types.CHAR)
	public char getResult() {
		return result;
	}

	public void setResult(char result) {
		this.result = result;
	}


	public String getDescription() {
		return description;
	}
	
	@SimplePropertyAttribute(alias = "FDPKGID", dbType = Types.BIGINT)
	public long getDeployPackageId() {
		return deployPackageId;
	}

	public void setDeployPackageId(long deployPackageId) {
		this.deployPackageId = deployPackageId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProductNumber() {
		return productNumber;
	}

	public void setProductNumber(String productNumber) {
		this.productNumber = productNumber;
	}

	public boolean isUndo() {
		return isUndo;
	}

	public void setUndo(boolean isUndo) {
		this.isUndo = isUndo;
	}

	Map<String, DBRoute> dbRoutes = new HashMap<>();

	public Map<String, DeployAppInfo> getApp() {
		return appMap;
	}
	public void addApp(DeployAppInfo app) {
		appMap.put(app.getName(), app);
	}

	@SimplePropertyAttribute(alias = "FUPGRADEID", dbType = Types.BIGINT)
	public long getUpgradeId() {
		return upgradeId;
	}

	public void setUpgradeId(long upgradeId) {
		this.upgradeId = upgradeId;
	}
	/**
	 * Builds one DBRoute per distinct database instance of the current request's account, keyed
	 * "dbtype.ip.port.instance.user". Among instances sharing a key the first is kept, and
	 * instances with a blank route key are skipped. The map is reused only once it is non-empty,
	 * so an account with no routable instance is looked up again on every call.
	 */
	public Map<String, DBRoute> getAllDBRoutes() {

		if (dbRoutes.size() > 0) {
			return dbRoutes;
		}

		Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		List<DBInstance> dbs = account.getDBInstanceList(false);

		for (DBInstance dbInstance : dbs) {

			String insid = String.format("%s.%s.%s.%s.%s", dbInstance.getDbtype(), dbInstance.getDbip(),
					dbInstance.getDbport(), dbInstance.getDBInsatnce(), dbInstance.getDbuser());

			if (dbRoutes.containsKey(insid)) {
				continue;
			}

			if (StringUtils.isNotBlank(dbInstance.getRouteKey())) {
				dbRoutes.put(insid, new DBRoute(dbInstance.getRouteKey()));
			}
		}

		return dbRoutes;
	}
	private char phase = 'R';
	
	/**
	 * Starts at 0. getProgVal recomputes it on each call until it equals 1, after which it is
	 * returned unchanged.
	 */
	BigDecimal progVal = new BigDecimal(0);

	@SimplePropertyAttribute(alias = "FPHASE", dbType = Types.CHAR)
	public char getPhase() {
		return phase;
	}

	public void setPhase(char phase) {
		this.phase = phase;
	}
	
	/**
	 * Deletes the row with this id and then saves the object, so any stored record with the same
	 * id is replaced. No transaction is opened here; both calls run in whatever context the caller
	 * provides.
	 */
	public static void saveDeployInfo(DeployInfo info) {
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(info.getClass());
		BusinessDataWriter.delete(dataEntityType, new Object[] {info.getId()});
		BusinessDataWriter.save(dataEntityType, new Object[] {info});
	}

}
