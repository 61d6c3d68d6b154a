/*
 * The parameters of a package deploy's before and after phases and of the runtime-metadata
 * rebuild under them: the task, version, isv and package name, the phase type, the app group of a
 * gray deploy, whether to rebuild only what differs from the runtime version, what to rebuild (no
 * rebuild type means Deploy) and the apps to rebuild.
 */
package kd.bos.service.upgrade;

import java.util.List;

import kd.bos.service.upgrade.after.RebuildType;

public class DeployPackageParam {
	private long taskId;
	private String ver;
	private String isv;
	private String pkName;
	private String type;
	private String appGroup;
	private boolean allAppGray;
	private boolean diffVer;
	private RebuildType rebuildType;
	private List<String> appList;

	public DeployPackageParam() {
	}

	public DeployPackageParam(long taskId, String ver, String isv, String pkName) {
		this.taskId = taskId;
		this.ver = ver;
		this.isv = isv;
		this.pkName = pkName;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public String getPkName() {
		return pkName;
	}

	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAppGroup() {
		return appGroup;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public boolean isAllAppGray() {
		return allAppGray;
	}

	public void setAllAppGray(boolean allAppGray) {
		this.allAppGray = allAppGray;
	}

	public boolean isDiffVer() {
		return diffVer;
	}

	public void setDiffVer(boolean diffVer) {
		this.diffVer = diffVer;
	}

	public RebuildType getRebuildType() {
		return rebuildType;
	}

	public void setRebuildType(RebuildType rebuildType) {
		this.rebuildType = rebuildType;
	}

	public List<String> getAppList() {
		return appList;
	}

	public void setAppList(List<String> appList) {
		this.appList = appList;
	}
}
