/*
 * Kinds of upgrade run: maintenance mode, pre-upgrade or gray.
 */
package kd.bos.service.upgrade.core;

public enum UpgradeType {
	MAINTENANCE, // 维护模式下的升级
	PRE_UPGRADE, // 预升级
	GRAY, // 灰度升级
	;
}
