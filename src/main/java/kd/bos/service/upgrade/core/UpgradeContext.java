/*
 * Holds the state of one upgrade run. Fixed at construction are the deploy parameters, a fresh
 * result, a DeployState for the parameters' task id stamped with this instance's id, and the phase
 * taken from the parameters. The version, upgrade id, phase data, temp file and rollback tasks
 * stay mutable.
 */
package kd.bos.service.upgrade.core;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.instance.Instance;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployState;

public class UpgradeContext {
	private long upgradeId;
	private final DeployParam param;
	private final DeployResult result;
	private final DeployState deployState;
	private PhaseData<?> phaseData;
	private final UpgradePhase upgradePhase;
	private AbsractVersion version;
	private File tempFile; //临时处理文件
	// 收集回滚任务列表
	private List<RollbackTask> rollbackTask = new CopyOnWriteArrayList<>();

	public DeployParam getParam() {
		return param;
	}

	public DeployResult getResult() {
		return result;
	}

	public DeployState getDeployState() {
		return deployState;
	}

	public UpgradePhase getUpgradePhase() {
		return upgradePhase;
	}

	public AbsractVersion getVersion() {
		return version;
	}

	public void setVersion(AbsractVersion version) {
		this.version = version;
	}

	public long getUpgradeId() {
		return upgradeId;
	}

	public void setUpgradeId(long upgradeId) {
		this.upgradeId = upgradeId;
	}

	public File getTempFile() {
		return tempFile;
	}

	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	/**
	 * Read-only view over the copy-on-write list, so iterating it stays consistent while tasks are
	 * being added.
	 */
	public List<RollbackTask> getRollbackStack() {
		return Collections.unmodifiableList(rollbackTask);
	}

	/**
	 * Inserts at the front, so getRollbackStack yields the most recently added task first, in
	 * reverse order of registration.
	 */
	public void addRollbackStack(RollbackTask rollbackTask) {
		this.rollbackTask.add(0, rollbackTask);
	}

	public PhaseData<?> getPhaseData() {
		return phaseData;
	}

	public void setPhaseData(PhaseData<?> phaseData) {
		this.phaseData = phaseData;
	}

	public UpgradeContext(DeployParam param, long upgradeId) {
		this.param = param;
		this.result = new DeployResult();
		this.upgradeId = upgradeId;
		// param must be non-null; its task id and phase are read here, and the phase stays fixed
		// for the life of the context.
		this.deployState = new DeployState(param.getTaskId());
		this.deployState.setDeployInstanceId(Instance.getInstanceId());
		this.upgradePhase = this.param.getUpgradePhase();
	}
}
