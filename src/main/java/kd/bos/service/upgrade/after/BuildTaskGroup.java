/*
 * One group of form designs that a single metadata service node rebuilds, under its own dispatch
 * task id within the deploy task.
 */
package kd.bos.service.upgrade.after;

import java.util.List;

import kd.bos.metadata.BuildFormDesignMeta;

public class BuildTaskGroup {
	private final long taskId;
	private final long dispatchTaskId;
	private final String ver;
	private final List<BuildFormDesignMeta> metas;

	public BuildTaskGroup(long taskId, long dispatchTaskId, String ver, List<BuildFormDesignMeta> metas) {
		this.taskId = taskId;
		this.dispatchTaskId = dispatchTaskId;
		this.ver = ver;
		this.metas = metas;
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
}
