/*
 * ORM entity for one row of T_BAS_DEPLOYMENT on the sys.meta route; each getter's annotation binds
 * a property to a column, with FID as the key. savePreUpgradeInfo replaces the stored row for the
 * instance's id.
 */
package kd.bos.service.upgrade.entity;

import java.sql.Types;
import java.util.Date;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

@DataEntityTypeAttribute(tableName = "T_BAS_DEPLOYMENT", dbRouteKey = "sys.meta")
public class PreUpgradeInfo {

	private Long id;

	private String pkName;

	private String version;

	/**
	 * New instances start with phase 'R' and status "1" until a setter changes them.
	 */
	private char phase = 'R';

	private String status = "1";

	private Date createTime;

	@SimplePropertyAttribute(alias = "FID", isPrimaryKey = true, dbType = Types.BIGINT)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@SimplePropertyAttribute(alias = "FPKNAME", dbType = Types.NVARCHAR)
	public String getPkName() {
		return pkName;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	@SimplePropertyAttribute(alias = "FVERSION", dbType = Types.VARCHAR)
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@SimplePropertyAttribute(alias = "FPHASE", dbType = Types.CHAR)
	public char getPhase() {
		return phase;
	}

	public void setPhase(char phase) {
		this.phase = phase;
	}

	@SimplePropertyAttribute(alias = "FSTATUS", dbType = Types.CHAR)
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@SimplePropertyAttribute(alias = "FCREATETIME", dbType = Types.DATE)
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Deletes any row with the same id before saving, so repeated calls overwrite instead of
	 * hitting a duplicate key. The delete and the save are issued as two separate calls.
	 */
	public static void savePreUpgradeInfo(PreUpgradeInfo preUpgradeInfo) {
		IDataEntityType dataEntityType = OrmUtils.getDataEntityType(preUpgradeInfo.getClass());
		BusinessDataWriter.delete(dataEntityType, new Object[] { preUpgradeInfo.getId() });
		BusinessDataWriter.save(dataEntityType, new Object[] { preUpgradeInfo });
	}

}
