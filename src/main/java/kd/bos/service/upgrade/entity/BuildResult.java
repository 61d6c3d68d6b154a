/*
 * Serializable record of one build outcome. It holds the form and number built, whether the build
 * succeeded, an int ret code with a message, the time spent working and the time spent waiting,
 * and optionally the app id and RebuildMetaType. The constructors fill progressively larger
 * subsets of these fields, and the setters can overwrite any of them.
 */
package kd.bos.service.upgrade.entity;

import java.io.Serializable;

import kd.bos.service.upgrade.after.RebuildMetaType;

/**
 * 创建结果
 *
 */
public class BuildResult  implements Serializable {
	
	/**
	 * Explicit serialVersionUID, so serialized instances stay readable only while this value
	 * matches on both sides.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The fields are protected, so subclasses and classes in this package can write them directly
	 * without going through the setters.
	 */
	protected String formId;
	protected String number;
	protected boolean success;
	protected int ret;
	protected String message;
	protected long cost;
	protected long waitCost;
	protected String bizAppId;
	protected RebuildMetaType type;
	
	public BuildResult() {
		
	}
	
	/**
	 * Records only identity and wait time. success stays false, ret and cost stay 0, and message,
	 * bizAppId and type stay null until set, so an unfinished result reads as unsuccessful.
	 */
	public BuildResult(String formId, String number, long waitCost) {
		this.formId = formId;
		this.number = number;
		this.waitCost = waitCost;
	}
	
	public BuildResult(String formId, String number, long waitCost, boolean success, int ret, String message, long cost) {
		this.formId = formId;
		this.number = number;
		this.waitCost = waitCost;
		this.success = success;
		this.ret = ret;
		this.message = message;
		this.cost = cost;
	}
	
	/**
	 * The only constructor that sets bizAppId and type; the others leave both null.
	 */
	public BuildResult(String formId, String number, String bizAppId, RebuildMetaType type, long waitCost, boolean success, int ret, String message, long cost) {
		this.formId = formId;
		this.number = number;
		this.bizAppId = bizAppId;
		this.type = type;
		this.waitCost = waitCost;
		this.success = success;
		this.ret = ret;
		this.message = message;
		this.cost = cost;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getCost() {
		return cost;
	}

	public void setCost(long cost) {
		this.cost = cost;
	}

	public long getWaitCost() {
		return waitCost;
	}

	public void setWaitCost(long waitCost) {
		this.waitCost = waitCost;
	}

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public String getBizAppId() {
		return bizAppId;
	}

	public void setBizAppId(String bizAppId) {
		this.bizAppId = bizAppId;
	}

	public RebuildMetaType getType() {
		return type;
	}

	public void setType(RebuildMetaType type) {
		this.type = type;
	}
	
}
