/*
 * Collects the messages of one deploy run by level: errors, warnings and infos, in the order they
 * were added. The lists may be filled from several threads.
 */
package kd.bos.service.upgrade.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeployResult {
	private final List<String> error = new CopyOnWriteArrayList<>();
	private final List<String> warn = new CopyOnWriteArrayList<>();
	private final List<String> info = new CopyOnWriteArrayList<>();

	public void addError(String msg) {
		error.add(msg);
	}

	public void addWarn(String msg) {
		warn.add(msg);
	}

	public void addInfo(String msg) {
		info.add(msg);
	}

	public List<String> getError() {
		return error;
	}

	public List<String> getWarn() {
		return warn;
	}

	public List<String> getInfo() {
		return info;
	}
}
