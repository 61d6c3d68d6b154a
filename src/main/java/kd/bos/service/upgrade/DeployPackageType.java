/*
 * The phase of a package deploy that a deploy-package record stands for: before or after it.
 */
package kd.bos.service.upgrade;

public enum DeployPackageType {
	Before("1"), After("2");

	private final String value;

	DeployPackageType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
