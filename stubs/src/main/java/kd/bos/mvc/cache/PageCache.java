/*
 * Stand-in for the host's page cache: string values per page, held in memory for the running host
 * (a value is stored when it is put).
 */
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
  private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

  private final String pageId;

  public PageCache(String pageId) {
    this.pageId = pageId;
  }

  /** Drops the cache of a page. */
  public static void remove(String pageId) {
    PAGES.remove(pageId);
  }

  @Override
  public String get(String key) {
    Map<String, String> values = PAGES.get(pageId);
    return values == null ? null : values.get(key);
  }

  @Override
  public void put(String key, String value) {
    Map<String, String> values = PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  @Override
  public void saveChanges() {
    // values are stored as they are put
  }
}
