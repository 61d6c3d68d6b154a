/*
 * Builds upgrade ErrorCodes whose code is prefixed with bos.upgrade., so versionCheckError becomes
 * bos.upgrade.versionCheckError, with a localized message loaded at class initialization.
 */
package kd.bos.service.upgrade.core;

import kd.bos.bundle.Resources;
import kd.bos.exception.ErrorCode;

public class UpgradeErrorCode {

	public static final ErrorCode versionCheckError = upgradeError("versionCheckError", Resources.get("bos-mservice-form", "BosUpgradeErrorCode_0", "当前版本检查或依赖版检查失败。", new Object[0]));

	private static final ErrorCode upgradeError(String errorCode, String message) {
		return new ErrorCode("bos.upgrade." + errorCode, message);
	}
}
