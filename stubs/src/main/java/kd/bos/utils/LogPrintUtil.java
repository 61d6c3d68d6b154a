/*
 * Stand-in for the host's exception logging helper.
 */
package kd.bos.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogPrintUtil {
  private static final Log log = LogFactory.getLog(LogPrintUtil.class);

  public static void printExceptionMessage(Exception e, String message) {
    log.error(message, e);
  }
}
