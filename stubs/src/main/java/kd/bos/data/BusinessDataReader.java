/*
 * Stand-in for the host's business-data reader: objects of an entity's table (see EntityStore).
 */
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.EntityStore;

public class BusinessDataReader {
  public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
    DynamicObjectCollection rows = EntityStore.query(type.getAlias(), "*", new QFilter[] { new QFilter("id", "=", pk) }, null, 1);
    return rows.isEmpty() ? null : rows.get(0);
  }

  public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
    return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, filters);
  }
}
