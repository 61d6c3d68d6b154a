/*
 * BuildResult subtype whose constructor fills inherited fields. Its own fields are transient, so
 * Java serialization drops them and they come back as null or 0.
 */
package kd.bos.service.upgrade.entity;

import java.io.Serializable;

import kd.bos.service.upgrade.after.RebuildMetaType;

public class SimpleBuildResult extends BuildResult implements Serializable {
	private static final long serialVersionUID = 1L;
	protected transient String formId;
	protected transient int ret;
	protected transient long cost;
	protected transient long waitCost;

	public SimpleBuildResult() {
	}

	public SimpleBuildResult(String number, RebuildMetaType type, String bizAppId, boolean success, String message) {
		this.number = number;
		this.type = type;
		this.bizAppId = bizAppId;
		this.success = success;
		this.message = message;
	}
}
