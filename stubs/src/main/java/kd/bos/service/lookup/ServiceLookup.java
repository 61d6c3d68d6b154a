/*
 * Stand-in for the host's RPC lookup: every app's micro-service is this one process, so a
 * lookup of DispatchService hands back the one local DispatchServiceImpl.
 */
package kd.bos.service.lookup;

import kd.bos.service.DispatchServiceImpl;

public class ServiceLookup {
  private static final DispatchServiceImpl DISPATCH = new DispatchServiceImpl();

  public static String getServiceAppId(String cloudId, String appId) {
    return cloudId + "." + appId;
  }

  public static <T> T lookup(Class<T> type, String serviceAppId) {
    return type.cast(DISPATCH);
  }
}
