/*
 * The record of one phase (before or after) of a package deploy in T_BAS_DEPLOYPACKAGEINFO: task,
 * package, phase type, version, status (1 done, 0 failed), isv and content (the rebuild result or
 * the error). checkCreateTable creates the table when it is missing. saveDeployInfo replaces any
 * deploy record (this one, DeployInfo, DeployAppInfo, DeployScriptInfo) by its id, and
 * saveErrorDeployInfo records a package as failed.
 */
package kd.bos.service.upgrade;

import java.sql.Types;
import java.util.Date;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.entity.DeployInfo;

@DataEntityTypeAttribute(tableName = "T_BAS_DEPLOYPACKAGEINFO", dbRouteKey = "sys.meta")
public class DeployPackageInfo {
	private static final String T_BAS_DEPLOYPACKAGEINFO = "T_BAS_DEPLOYPACKAGEINFO";

	private long id = DB.genGlobalLongId();
	private long taskId;
	private String pkName;
	private String type;
	private String ver;
	private int status;
	private String isv;
	private String content;
	private Date createTime = new Date();

	public DeployPackageInfo() {
	}

	public DeployPackageInfo(long taskId, String pkName, String type, String ver, int status) {
		this.taskId = taskId;
		this.pkName = pkName;
		this.type = type;
		this.ver = ver;
		this.status = status;
	}

	public static boolean checkCreateTable() {
		if (DB.exitsTable(DBRoute.meta, T_BAS_DEPLOYPACKAGEINFO)) {
			return false;
		}
		try (TXHandle h = TX.notSupported()) {
			DB.execute(DBRoute.meta, "create table " + T_BAS_DEPLOYPACKAGEINFO + " (FID bigint not null primary key, FTASKID bigint not null,"
					+ " FPKNAME varchar(100), FTYPE char(1), FVER varchar(50), FSTATUS int not null, FISV varchar(50), FCONTENT nclob,"
					+ " FCREATETIME datetime)", null);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.bOS,
					ResManager.loadKDString("建表 T_BAS_DEPLOYPACKAGEINFO 失败", "DeployPackageInfo_0", "bos-mservice-form"));
		}
		return true;
	}

	/** Deletes the stored record with the entity's id, then saves the entity. */
	public static void saveDeployInfo(Object entity, Class<?> type) {
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(type);
		BusinessDataWriter.delete(dataEntityType, new Object[] { dataEntityType.getPrimaryKey().getValueFast(entity) });
		BusinessDataWriter.save(dataEntityType, new Object[] { entity });
	}

	/** Saves the package as failed; a package that could not even be read is recorded under the task id. */
	public static void saveErrorDeployInfo(long taskId, String fullVer, DeployInfo info) {
		if (info == null) {
			info = new DeployInfo();
			info.setId(taskId);
			info.setName(String.valueOf(taskId));
			info.setVer(fullVer);
			info.setIteration(" ");
			info.setFileName(" ");
			info.setIsv(" ");
			info.setExecTime(new Date());
		}
		info.setResult('0');
		DeployInfo.saveDeployInfo(info);
	}

	@SimplePropertyAttribute(isPrimaryKey = true, alias = "FID", dbType = Types.BIGINT)
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias = "FTASKID", dbType = Types.BIGINT)
	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	@SimplePropertyAttribute(alias = "FPKNAME", dbType = Types.VARCHAR)
	public String getPkName() {
		return pkName;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	@SimplePropertyAttribute(alias = "FTYPE", dbType = Types.CHAR)
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@SimplePropertyAttribute(alias = "FVER", dbType = Types.VARCHAR)
	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	@SimplePropertyAttribute(alias = "FSTATUS", dbType = Types.INTEGER)
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@SimplePropertyAttribute(alias = "FISV", dbType = Types.VARCHAR)
	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	@SimplePropertyAttribute(alias = "FCONTENT", dbType = Types.NCLOB)
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@SimplePropertyAttribute(alias = "FCREATETIME", dbType = Types.TIMESTAMP)
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
