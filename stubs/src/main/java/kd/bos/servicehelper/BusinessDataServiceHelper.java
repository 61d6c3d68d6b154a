/*
 * Stand-in for the host's business-data service: objects of an entity's table (see EntityStore).
 * There is no cache here, so the "FromCache" loads read the table too; whole objects by key come
 * with their entry rows.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class BusinessDataServiceHelper {
  public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
    return EntityStore.query(entityName, selectFields, filters, null, -1).toArray(new DynamicObject[0]);
  }

  public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
    return loadSingleFromCache(entityName, selectFields, new QFilter[] { new QFilter("id", "=", pk) });
  }

  public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
    DynamicObjectCollection rows = EntityStore.query(entityName, withId(selectFields), filters, null, 1);
    return rows.isEmpty() ? null : rows.get(0);
  }

  public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
    Map<Object, DynamicObject> objects = new LinkedHashMap<>();
    for (DynamicObject o : EntityStore.query(entityName, withId(selectFields), filters, null, -1)) {
      objects.put(o.getPkValue(), o);
    }
    return objects;
  }

  public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
    return loadFromCache(pks, EntityMetadataCache.getDataEntityType(entityName));
  }

  public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
    Map<Object, DynamicObject> objects = new LinkedHashMap<>();
    for (DynamicObject o : EntityStore.load(type, new QFilter("id", "in", pks))) {
      objects.put(o.getPkValue(), o);
    }
    return objects;
  }

  /** A loaded object always carries its primary key. */
  static String withId(String selectFields) {
    return selectFields.trim().equals("*") || selectFields.matches("(?i)(.*,)?\\s*id\\s*(,.*)?") ? selectFields : "id," + selectFields;
  }
}
