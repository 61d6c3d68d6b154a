/*
 * Stand-in for the host's session manager: the pages that are open, held in memory for the
 * running host (each a show parameter, its page cache and its owner), and the views that the
 * current request thread made of them (a list view for a form of a list model type). reset() ends
 * the request: its views are dropped.
 */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;

public class SessionManager {
  private static final String OWNER = "bos_pageowner";
  private static final Map<String, FormShowParameter> PAGES = new ConcurrentHashMap<>();
  private static final ThreadLocal<SessionManager> CURRENT = ThreadLocal.withInitial(SessionManager::new);

  private final Map<String, IFormView> views = new HashMap<>();

  public static SessionManager getCurrent() {
    return CURRENT.get();
  }

  public static void reset() {
    CURRENT.remove();
  }

  /** Opens a page of the parameter for the user. */
  static void addPage(FormShowParameter parameter, String ownerUserId) {
    PAGES.put(parameter.getPageId(), parameter);
    new PageCache(parameter.getPageId()).put(OWNER, ownerUserId);
  }

  /** Closes the pages that match, with their page caches. */
  public static void removePages(Predicate<FormShowParameter> which) {
    PAGES.values().removeIf(parameter -> {
      if (which.test(parameter)) {
        PageCache.remove(parameter.getPageId());
        return true;
      }
      return false;
    });
  }

  /** The view of an open page, or null when the page is not (or no longer) open. */
  public IFormView getView(String pageId) {
    FormShowParameter parameter = pageId == null ? null : PAGES.get(pageId);
    return parameter == null ? null : views.computeIfAbsent(pageId, id -> parameter.getFormConfig() != null
        && parameter.getFormConfig().getModelType().endsWith("list") ? new AbstractListView(parameter) : new FormView(parameter));
  }

  public IFormView getViewNoPlugin(String pageId) {
    return getView(pageId);
  }

  public void setRequestThread(boolean requestThread) {
    // this host serves each request on its own thread already
  }

  public void commitCache() {
    views.values().forEach(view -> {
      view.cacheFormShowParameter();
      view.getModel().updateCache();
    });
  }

  public FormShowParameter getFormShowParameter(String pageId) {
    return pageId == null ? null : PAGES.get(pageId);
  }

  public Object getPageOwnerUserId(String pageId) {
    return new PageCache(pageId).get(OWNER);
  }
}
