/*
 * One group of form designs that a single metadata service node rebuilds, under its own dispatch
 * task id within the deploy task, for the app group of the deploy.
 */
package kd.bos.service.upgrade.after;

import java.util.List;

import kd.bos.metadata.BuildFormDesignMeta;

public class BuildTaskGroup {
	private final long taskId;
	private final long dispatchTaskId;
	private final String ver;
	private final List<BuildFormDesignMeta> metas;
	private final String appGroup;

	public BuildTaskGroup(long taskId, long dispatchTaskId, String ver, List<BuildFormDesignMeta> metas, String appGroup) {
		this.taskId = taskId;
		this.dispatchTaskId = dispatchTaskId;
		this.ver = ver;
		this.metas = metas;
		this.appGroup = appGroup;
	}

	public long getTaskId() {
		return taskId;
	}

	public long getDispatchTaskId() {
		return dispatchTaskId;
	}

	public String getVer() {
		return ver;
	}

	public List<BuildFormDesignMeta> getMetas() {
		return metas;
	}

	public String getAppGroup() {
		return appGroup;
	}
}
