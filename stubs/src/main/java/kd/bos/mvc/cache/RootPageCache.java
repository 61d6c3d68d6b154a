/*
 * Stand-in for the host's root-page cache: clears open pages (SessionManager) by session, by root
 * page or one by one, and keeps the root pages whose clearing is delayed.
 */
package kd.bos.mvc.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mvc.SessionManager;

public class RootPageCache {
  private static final Set<String> DELAY_CLEAR = ConcurrentHashMap.newKeySet();

  public static void clearSessionPageCache(String sessionId) {
    SessionManager.removePages(p -> sessionId.equals(p.getSessionId()));
  }

  /** Clears a root page and all pages under it. */
  public static void clearRootCahe(String rootPageId) {
    SessionManager.removePages(p -> rootPageId.equals(p.getRootPageId()) || rootPageId.equals(p.getPageId()));
  }

  /** Clears the pages under a root page, and not the root. */
  public static void clearRootChildrenCahe(String rootPageId) {
    SessionManager.removePages(p -> rootPageId.equals(p.getRootPageId()) && !rootPageId.equals(p.getPageId()));
  }

  public static void clearPageCache(String pageId) {
    SessionManager.removePages(p -> pageId.equals(p.getPageId()));
  }

  public static void addDelayClearPageId(String pageId) {
    DELAY_CLEAR.add(pageId);
  }

  public static void removeDelayClearPageId(String pageId) {
    DELAY_CLEAR.remove(pageId);
  }

  public static boolean isExistDelayClearPageId(String pageId) {
    return DELAY_CLEAR.contains(pageId);
  }
}
