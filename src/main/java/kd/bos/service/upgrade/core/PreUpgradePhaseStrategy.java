/*
 * Pre-upgrade phases with bit-flag values, ALL being 0. valueOf(int) returns only the constant
 * with exactly that value, so a combined value such as 3 (META plus SQL) throws KDException.
 */
package kd.bos.service.upgrade.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

public enum PreUpgradePhaseStrategy {
	ALL(0), // 所有阶段都执行
	META(1), // 元数据
	SQL(2), // 跟SQL相关的
	XML(4), // 历史XML
	DDL(8), // DDL表创建修编
	DML(16), // DML更新插入
	JAR(32), // JAR升级
	;

	final private int value;

	private PreUpgradePhaseStrategy(int val) {
		this.value = val;
	}

	public int getValue() {
		return this.value;
	}

	public static PreUpgradePhaseStrategy valueOf(int val) {
		for (PreUpgradePhaseStrategy s : values()) {
			if (s.getValue() == val) {
				return s;
			}
		}
		throw new KDException(String.format(ResManager.loadKDString("无法把数值%s转换为PreUpgradePhaseStrategy枚举类型", "PreUpgradeStrategy_0", "bos-mservice-form", new Object[0]), val));
	}
}
