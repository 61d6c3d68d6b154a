/*
 * The live state of one deploy task: the instance that runs it, its progress between 0 and 1 and
 * whether it has finished. Rebuild workers add their share of progress from pool threads, so the
 * progress is updated atomically.
 */
package kd.bos.service.upgrade.entity;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

public class DeployState {
	private final long taskId;
	private String deployInstanceId;
	private final AtomicReference<BigDecimal> progress = new AtomicReference<>(BigDecimal.ZERO);
	private volatile boolean finished;

	public DeployState(long taskId) {
		this.taskId = taskId;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getDeployInstanceId() {
		return deployInstanceId;
	}

	public void setDeployInstanceId(String deployInstanceId) {
		this.deployInstanceId = deployInstanceId;
	}

	public BigDecimal getProgress() {
		return progress.get();
	}

	public void setProgress(BigDecimal progress) {
		this.progress.set(progress);
	}

	public void addProgress(BigDecimal delta) {
		progress.accumulateAndGet(delta, BigDecimal::add);
	}

	public boolean isFinished() {
		return finished;
	}

	/** Marks the task done: its progress is complete. */
	public void finish() {
		progress.set(BigDecimal.ONE);
		finished = true;
	}
}
