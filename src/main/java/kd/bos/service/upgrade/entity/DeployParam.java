/*
 * Serializable holder for the settings of one deployment run. Fields are filled through
 * constructors or setters and read back through getters, with no validation or derived values. The
 * three-argument constructor sets the task id, full version and dmUrl. The nine-argument
 * constructor delegates to it and adds app, product, supplier, dependency and category details,
 * leaving every other field at its Java default of null, 0 or false. Maps and the script set are
 * stored as passed, so later changes made by the caller are visible here.
 */
package kd.bos.service.upgrade.entity;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.service.upgrade.core.UpgradePhase;

public class DeployParam implements Serializable {
	/**
	 * Fixed value so serialized instances stay readable as long as the fields remain compatible.
	 */
	private static final long serialVersionUID = 2839535686256724275L;
	private long taskId; //部署计划id
	private String fullVer;
	private String innerFullVer;
	private String dmUrl;
	private String appIds;
	private String productNumber;
	private String productName;
	private String isv; //产品供应商编码
	/**
	 * Stored by reference with no copy; null is allowed and prints as "null" in toString.
	 */
	private Map<String, String> relyOn;

	private String productType;
	/**
	 * Plain int with no range check here; only the nine-argument constructor or setCategory
	 * assigns it.
	 */
	private int category;
	private boolean unzip;
	private String dmSecret;
	/**
	 * The accessors use this same spelling, so the bean property is deployPackagetId.
	 */
	private long deployPackagetId;
	/**
	 * Boolean fields named with an "is" prefix have accessors such as isUndo and setUndo, so their
	 * bean property names are undo, local, bigTablePack and allAppGray.
	 */
	private boolean isUndo;
	private boolean isLocal;
	private boolean isBigTablePack;
	private String appGroup;
	private boolean isAllAppGray;
	private Map<String, String> verCaption;
	private String localeId;
	private String pkName;
	/**
	 * Reads as 0 when never set.
	 */
	private int preExecType;
	private boolean transSqlOnly;
	private String tempDir;
	/**
	 * Held as given; nothing in this class reads or checks it.
	 */
	private UpgradeStrategy upgradeStrategy;
	private UpgradePhase upgradePhase;
	/**
	 * Stored by reference like the maps; null until set.
	 */
	private Set<String> deployScripts;

	/**
	 * Leaves every field at its Java default; callers fill it through the setters.
	 */
	public DeployParam() {
	}

	public DeployParam(long taskId, String fullVer, String dmUrl) {
		this.taskId = taskId;
		this.fullVer = fullVer;
		this.dmUrl = dmUrl;
	}

	public DeployParam(long taskId, String fullVer, String dmUrl, String appIds, String productNumber,
			String productName, String isv, Map<String, String> relyOn, int category) {
		// Delegating keeps the three core fields assigned in one place.
		this(taskId, fullVer, dmUrl);
		this.appIds = appIds;
		this.productNumber = productNumber;
		this.productName = productName;
		this.isv = isv;
		this.relyOn = relyOn;
		this.category = category;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getFullVer() {
		return fullVer;
	}

	public void setFullVer(String fullVer) {
		this.fullVer = fullVer;
	}

	public String getDmUrl() {
		return dmUrl;
	}

	public void setDmUrl(String dmUrl) {
		this.dmUrl = dmUrl;
	}

	public String getAppIds() {
		return appIds;
	}

	public void setAppIds(String appIds) {
		this.appIds = appIds;
	}

	public String getProductNumber() {
		return productNumber;
	}

	public void setProductNumber(String productNumber) {
		this.productNumber = productNumber;
	}

	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public int getPreExecType() {
		return preExecType;
	}

	public void setPreExecType(int preExecType) {
		this.preExecType = preExecType;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public Map<String, String> getRelyOn() {
		return relyOn;
	}

	public void setRelyOn(Map<String, String> relyOn) {
		this.relyOn = relyOn;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public boolean isUnzip() {
		return unzip;
	}

	/**
	 * The field is named unzip, so the property name is unzip even though the parameter is called
	 * isUnzip.
	 */
	public void setUnzip(boolean isUnzip) {
		this.unzip = isUnzip;
	}

	public String getDmSecret() {
		return dmSecret;
	}

	public void setDmSecret(String dmSecret) {
		this.dmSecret = dmSecret;
	}

	public long getDeployPackagetId() {
		return deployPackagetId;
	}

	public void setDeployPackagetId(long deployPackagetId) {
		this.deployPackagetId = deployPackagetId;
	}

	public boolean isUndo() {
		return isUndo;
	}

	public void setUndo(boolean isUndo) {
		this.isUndo = isUndo;
	}

	public boolean isBigTablePack() {
		return isBigTablePack;
	}

	public void setBigTablePack(boolean isBigTablePack) {
		this.isBigTablePack = isBigTablePack;
	}

	public String getAppGroup() {
		return appGroup;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public boolean isAllAppGray() {
		return isAllAppGray;
	}

	public void setAllAppGray(boolean isAllAppGray) {
		this.isAllAppGray = isAllAppGray;
	}

	public Map<String, String> getVerCaption() {
		return verCaption;
	}

	public void setVerCaption(Map<String, String> verCaption) {
		this.verCaption = verCaption;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public UpgradeStrategy getUpgradeStrategy() {
		return upgradeStrategy;
	}

	public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
		this.upgradeStrategy = upgradeStrategy;
	}

	public UpgradePhase getUpgradePhase() {
		return upgradePhase;
	}

	public void setUpgradePhase(UpgradePhase upgradePhase) {
		this.upgradePhase = upgradePhase;
	}

	public Set<String> getDeployScripts() {
		return deployScripts;
	}

	public void setDeployScripts(Set<String> deployScripts) {
		this.deployScripts = deployScripts;
	}

	public String getPkName() {
		return pkName;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	public String getInnerFullVer() {
		return innerFullVer;
	}

	public void setInnerFullVer(String innerFullVer) {
		this.innerFullVer = innerFullVer;
	}

	public boolean isTransSqlOnly() {
		return transSqlOnly;
	}

	public void setTransSqlOnly(boolean transSqlOnly) {
		this.transSqlOnly = transSqlOnly;
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	/**
	 * Covers only part of the state: innerFullVer, pkName, preExecType, transSqlOnly, tempDir,
	 * upgradeStrategy, upgradePhase and deployScripts are not printed, and dmSecret is masked.
	 */
	@Override
	public String toString() {
		return "[taskId:" + this.taskId + ", fullVer:" + this.fullVer + ", dmUrl:" + this.dmUrl + ", appIds:"
				+ this.appIds + ", productNumber:" + this.productNumber + ", productName:" + this.productName
				+ ", isv:" + this.isv + ", category:" + this.category + ", relyOn" + this.relyOn + ", productType:"
				+ this.productType + ", isUnzip:" + this.unzip + ", dmSecret:" + (this.dmSecret == null ? null : "******") + ",deployPackagetId:"
				+ this.deployPackagetId + ",isUndo:" + this.isUndo + ",isBigTablePack:" + this.isBigTablePack
				+ ",appGroup:" + this.appGroup + ",verCaption:" + this.verCaption + ",localeId:" + this.localeId + ",isLocal:" + this.isLocal + "]";
	}

}
