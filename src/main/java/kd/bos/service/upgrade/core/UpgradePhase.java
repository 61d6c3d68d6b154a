/*
 * Upgrade phases, each stored as a one-letter code. valueOfType maps a code back by exact,
 * case-sensitive match and throws KDException for null or unknown codes, e.g. "U" gives UPGRADE
 * but "u" throws.
 */
package kd.bos.service.upgrade.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

public enum UpgradePhase {
	PREPARE("R"), // 准备工作阶段
	PRE_UPGRADE("P"), // 预升级阶段
	PRE_UPGRADE_COMPLETED("F"), // 预演完成阶段
	UPGRADE_BEFORE("B"), // 升级前准备阶段
	UPGRADE("U"), // 升级阶段
	COMPLETED("C"); // 升级完成阶段

	final private String value;

	private UpgradePhase(String val) {
		this.value = val;
	}

	public String getValue() {
		return this.value;
	}

	public static UpgradePhase valueOfType(String val) {
		for (UpgradePhase p : values()) {
			if (p.getValue().equals(val)) {
				return p;
			}
		}
		throw new KDException(String.format(ResManager.loadKDString("无法把字符%s转换为UpgradePhase枚举类型", "UpgradePhase_0", "bos-mservice-form", new Object[0]), val));
	}
}
