/*
 * Stand-in for the host's user-behaviour log, written to the log.
 */
package kd.bos.servicehelper.userbehavior;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UserBehaviorLogServiceHelper {
  private static final Log log = LogFactory.getLog(UserBehaviorLogServiceHelper.class);

  public static void writeLog(String appId, String formId, String opName, long cost) {
    log.info(String.format("user behaviour: app %s, form %s, %s, %sms", appId, formId, opName, cost));
  }
}
