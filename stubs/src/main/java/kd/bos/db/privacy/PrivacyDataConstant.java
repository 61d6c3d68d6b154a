/*
 * Stand-in for the host's privacy-data constants.
 */
package kd.bos.db.privacy;

import kd.bos.exception.ErrorCode;

public class PrivacyDataConstant {
  public static final ErrorCode WARNCODE = new ErrorCode("bos.privacy.warn", "%s");
}
