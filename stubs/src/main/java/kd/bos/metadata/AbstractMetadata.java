/*
 * Stand-in for the host's metadata base: id, key (the number), name and the model type, ISV and
 * comma-separated inherit path (ancestor ids) of a form, entity or print template, and the JSON
 * term rows it was read with (by locale id "<lang>_J").
 */
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

public abstract class AbstractMetadata {
  private String id;
  private String key;
  private LocaleString name;
  private String modelType;
  private String isv;
  private String inheritPath;
  private final Map<String, String> jsonRes = new HashMap<>();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public LocaleString getName() {
    return name;
  }

  public void setName(LocaleString name) {
    this.name = name;
  }

  public String getModelType() {
    return modelType;
  }

  public void setModelType(String modelType) {
    this.modelType = modelType;
  }

  public String getIsv() {
    return isv;
  }

  public void setIsv(String isv) {
    this.isv = isv;
  }

  public String getInheritPath() {
    return inheritPath;
  }

  public void setInheritPath(String inheritPath) {
    this.inheritPath = inheritPath;
  }

  public Map<String, String> getJsonRes() {
    return jsonRes;
  }

  /** The elements of the metadata (controls, entity items). */
  protected abstract List<? extends AbstractElement> elements();

  /**
   * The multilingual texts of the metadata and its elements, by item type (the class name): one
   * map per object, of "id.Property" to the text.
   */
  public Map<String, List<Map<String, ILocaleValue<?>>>> getLocaleItems() {
    Map<String, List<Map<String, ILocaleValue<?>>>> items = new HashMap<>();
    addLocaleItems(items, this, getClass().getSimpleName());
    for (AbstractElement element : elements()) {
      addLocaleItems(items, element, element.getId());
    }
    return items;
  }

  protected static void addLocaleItems(Map<String, List<Map<String, ILocaleValue<?>>>> items, Object obj, String id) {
    Map<String, ILocaleValue<?>> texts = new HashMap<>();
    for (IDataEntityProperty p : OrmUtils.getDataEntityType(obj.getClass()).getProperties()) {
      Object value = p.getValue(obj);
      if (p instanceof ISimpleProperty && value instanceof ILocaleValue) {
        texts.put(id + "." + p.getName(), (ILocaleValue<?>) value);
      }
    }
    if (!texts.isEmpty()) {
      items.computeIfAbsent(obj.getClass().getSimpleName(), k -> new ArrayList<>()).add(texts);
    }
  }
}
