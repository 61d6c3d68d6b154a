/*
 * Stand-in for the host's business-data reader: objects of an entity's table (see EntityStore);
 * an annotated Java class (BeanEntityType) is read by its key.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.BeanEntityType;
import kd.bos.stub.EntityStore;

public class BusinessDataReader {
  public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
    DynamicObjectCollection rows = EntityStore.query(type.getAlias(), "*", new QFilter[] { new QFilter("id", "=", pk) }, null, 1);
    return rows.isEmpty() ? null : rows.get(0);
  }

  public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
    return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, filters);
  }

  public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
    return type instanceof BeanEntityType ? ((BeanEntityType) type).read(pk) : loadSingle(pk, (DynamicObjectType) type);
  }

  public static Object[] load(Object[] pks, IDataEntityType type) {
    List<Object> found = new ArrayList<>();
    for (Object pk : pks) {
      Object entity = read(pk, type, false);
      if (entity != null) {
        found.add(entity);
      }
    }
    return found.toArray();
  }
}
