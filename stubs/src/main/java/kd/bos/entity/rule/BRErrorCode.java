/*
 * Stand-in for the host's business-rule error codes: those whose code starts with "bos.br.".
 */
package kd.bos.entity.rule;

import kd.bos.exception.ErrorCode;

public class BRErrorCode {
  public static boolean isBRErrorCode(ErrorCode errorCode) {
    return errorCode != null && errorCode.getCode() != null && errorCode.getCode().startsWith("bos.br.");
  }
}
