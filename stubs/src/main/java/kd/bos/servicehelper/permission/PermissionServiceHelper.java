/*
 * Stand-in for the host's permission helper. The super users, admin users and granted permission
 * items (entity number and item id per user) are held in memory for the running host; the static
 * add/grant methods set them.
 */
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {
  private static final Set<Long> SUPER_USERS = ConcurrentHashMap.newKeySet();
  private static final Set<Long> ADMIN_USERS = ConcurrentHashMap.newKeySet();
  private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

  public static void addSuperUser(long userId) {
    SUPER_USERS.add(userId);
  }

  public static void addAdminUser(long userId) {
    ADMIN_USERS.add(userId);
  }

  public static void grantPermission(long userId, String entityNumber, String permItemId) {
    GRANTS.add(userId + "/" + entityNumber + "/" + permItemId);
  }

  public static boolean isSuperUser(long userId) {
    return SUPER_USERS.contains(userId);
  }

  public static boolean isAdminUser(long userId) {
    return ADMIN_USERS.contains(userId);
  }

  /** 1 when the user has the permission item on the entity (in any org and app), else 0. */
  public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
    return GRANTS.contains(userId + "/" + entityNumber + "/" + permItemId) ? 1 : 0;
  }

  /** The stand-in caches no permissions, so there is nothing to clear. */
  public static void clearAllUserAppCache() {
  }

  public static void clearAllCache() {
  }
}
