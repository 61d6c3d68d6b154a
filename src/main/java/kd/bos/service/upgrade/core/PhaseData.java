/*
 * Carries the data that one upgrade phase hands to the next, such as the parsed deploy info.
 */
package kd.bos.service.upgrade.core;

public class PhaseData<T> {
	private T data;

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
