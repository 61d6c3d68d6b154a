/*
 * Stand-in for the host's permission service. The stand-in caches no permissions, so clearing has
 * nothing to do.
 */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
  public static void clearAllUserAppCache() {
  }

  public static void clearAllCache() {
  }
}
