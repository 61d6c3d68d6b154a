/*
 * Stand-in for the host's main entity type (a form's data entity), of an app.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
  private String appId;

  public MainEntityType() {
  }

  public MainEntityType(String name) {
    super(name);
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  /** The fields of the entity and of its entries, by name (a field of the entity first). */
  public Map<String, IDataEntityProperty> getAllFields() {
    Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    addFields(this, fields);
    return fields;
  }

  private static void addFields(IDataEntityType type, Map<String, IDataEntityProperty> fields) {
    for (IDataEntityProperty p : type.getProperties()) {
      if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() instanceof EntryType) {
        addFields(((ICollectionProperty) p).getItemType(), fields);
      } else if (!(p instanceof DynamicLocaleProperty)) {
        fields.putIfAbsent(p.getName(), p);
      }
    }
  }

  public IDataEntityProperty findProperty(String name) {
    return getAllFields().get(name);
  }
}
