/*
 * Stand-in for the host's controller of a form view: the actions that the client calls on the form
 * itself (see IFormController). Forms here have no plug-ins, so a customised request or a closed
 * child page has no one to tell. postData hands the client's values (the first map, less the keys
 * that start with "_") to the model; loadData loads the page's data, sends it (setData, the values as
 * they were loaded) and marks the page open. The page's filter, a JSON object of field values kept
 * in the page cache, selects the rows of the form's entity that light analysis reads; it counts as
 * changed until the data is loaded under it. Once a page has handed out a csrf token, a web request
 * must bring it back.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.IPageCache;
import kd.bos.form.QingCachedFormParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class FormController implements IFormController {
  /** The page-cache key of the page's filter. */
  public static final String FILTER = "bos_filter";
  private static final String LOADED_FILTER = "bos_loadedfilter";
  private static final String CSRF_TOKEN = "bos_csrftoken";

  private final FormView view;

  FormController(FormView view) {
    this.view = view;
  }

  @Override
  public String batchInvokeAction(String dataParams, Map<String, Object> actionParams) {
    return null;
  }

  @Override
  public void formClosedCallBack(CloseCallBackWraper closeCallBackWraper) {
    // no plug-in of the parent page waits for its child
  }

  @Override
  public void destory() {
    // holds nothing beyond the view
  }

  @Override
  public void checkCsrfToken(String csrfToken) {
    String current = view.getPageCache().get(CSRF_TOKEN);
    if (current != null && !current.equals(csrfToken)) {
      throw new KDException(new ErrorCode("bos.csrfTokenInvalid", "The request of page %s carries no valid csrf token."), view.getPageId());
    }
  }

  @Override
  public String updateCsrfToken() {
    String token = UUID.randomUUID().toString();
    view.getPageCache().put(CSRF_TOKEN, token);
    return token;
  }

  @Override
  public void postData(List<Map<String, Object>> postData) {
    if (postData != null && !postData.isEmpty() && postData.get(0) != null) {
      postData.get(0).forEach((name, value) -> {
        if (!name.startsWith("_")) {
          view.getModel().setValue(name, value);
        }
      });
    }
  }

  @Override
  public void registerListener() {
    // controls have no listeners to register here
  }

  @Override
  public void loadData() {
    FormDataModel model = view.getModel();
    model.load();
    model.updateCache();
    IPageCache cache = view.getPageCache();
    cache.put(LOADED_FILTER, cache.get(FILTER));
    cache.put("bos_open_done", "true");
    view.addAction("setData", new LinkedHashMap<>(model.getValues()));
  }

  public QingMeta getQingColumns() {
    QingMeta meta = new QingMeta();
    for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperties()) {
      if (!(p instanceof ICollectionProperty)) {
        meta.getColumns().add(p.getName());
      }
    }
    return meta;
  }

  /** The rows from startRow (0 first) on, at most limit of them. */
  public QingData getQingData(int startRow, int limit) {
    List<String> columns = getQingColumns().getColumns();
    List<QFilter> filters = new ArrayList<>();
    getListViewFilterParameter().forEach((name, value) -> filters.add(new QFilter(name, "=", value)));
    List<DynamicObject> rows = EntityStore.query(view.getEntityId(), "*", filters.toArray(new QFilter[0]), "id", -1);
    QingData data = new QingData();
    for (DynamicObject row : rows.subList(Math.min(startRow, rows.size()), Math.min(startRow + limit, rows.size()))) {
      List<Object> values = new ArrayList<>();
      columns.forEach(c -> values.add(row.get(c)));
      data.getRows().add(values);
    }
    return data;
  }

  public boolean isFilterChanged() {
    return !Objects.equals(view.getPageCache().get(FILTER), view.getPageCache().get(LOADED_FILTER));
  }

  public void restoreQingQueryFilterParameter(QingCachedFormParameter parameter) {
    view.getPageCache().put(FILTER, parameter.getSerializedFilterString());
  }

  public String getQingQueryFilterParameter() {
    QingCachedFormParameter parameter = view.getFormShowParameter().createQingCachedFormParameter();
    parameter.setSerializedFilterString(view.getPageCache().get(FILTER));
    return parameter.serialize();
  }

  /** The page's filter: field name to value. */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getListViewFilterParameter() {
    String filter = view.getPageCache().get(FILTER);
    return filter == null || filter.trim().isEmpty() ? new LinkedHashMap<>() : SerializationUtils.fromJsonString(filter, Map.class);
  }

  /** What a query of light analysis runs on: the entity and the filter. */
  public Map<String, Object> getQingQueryContext() {
    Map<String, Object> context = new HashMap<>();
    context.put("entity", view.getEntityId());
    context.put("filter", getListViewFilterParameter());
    return context;
  }
}
