/*
 * The part of a deployment that a deploy-log line belongs to. The one-character value is what
 * T_LOG_DEPLOY.FCATEGORY stores.
 */
package kd.bos.service.upgrade.entity;

public enum DeployCategory {
	Package("1"), // 部署包
	Script("2"), // SQL脚本
	Xml("3"), // 预置数据XML
	Dym("4"), // 元数据
	Jar("5"); // 热部署Jar

	private final String value;

	DeployCategory(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
