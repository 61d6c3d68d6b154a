/*
 * The parameters of a localized metadata write: the target languages and the version to stamp on
 * their language rows (0 keeps the version the writer gives).
 */
package kd.bos.service.metadata.util;

import java.util.ArrayList;
import java.util.List;

public class MultiParam {
	private List<String> tlangs = new ArrayList<>();
	private long version;

	public List<String> getTlangs() {
		return tlangs;
	}

	public void setTlangs(List<String> tlangs) {
		this.tlangs = tlangs;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
}
