/*
 * Stand-in for the host's data model of a form view: the values of the page's data by field. It
 * starts from the values that updateCache stored in the page cache, else it loads them: the row of
 * the form's entity whose id is the page's pkId (none for a new object or a list). Context
 * variables last as long as the view.
 */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class FormDataModel implements IDataModel {
  private static final String CACHE_KEY = "bos_model";

  private final FormView view;
  private final Map<String, Object> contextVariables = new HashMap<>();
  private Map<String, Object> values = new LinkedHashMap<>();

  @SuppressWarnings("unchecked")
  FormDataModel(FormView view) {
    this.view = view;
    String cached = view.getPageCache().get(CACHE_KEY);
    if (cached == null) {
      load();
    } else {
      values = SerializationUtils.fromJsonString(cached, LinkedHashMap.class);
    }
  }

  /** Loads the values of the page's row anew. */
  public void load() {
    values = new LinkedHashMap<>();
    Object pk = view.getFormShowParameter().getPkId();
    if (view.getEntityId() != null && pk != null) {
      for (DynamicObject row : EntityStore.query(view.getEntityId(), "*", new QFilter[] { new QFilter("id", "=", pk) }, null, 1)) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
          values.put(p.getName(), row.get(p.getName()));
        }
      }
    }
  }

  public Object getValue(String name) {
    return values.get(name);
  }

  public void setValue(String name, Object value) {
    values.put(name, value);
  }

  public Map<String, Object> getValues() {
    return values;
  }

  @Override
  public void putContextVariable(String name, Object value) {
    contextVariables.put(name, value);
  }

  @Override
  public void updateCache() {
    view.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(values));
  }
}
