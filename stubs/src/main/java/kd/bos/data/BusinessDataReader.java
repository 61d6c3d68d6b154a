/*
 * Stand-in for the host's business-data reader: objects of an entity's table (see EntityStore);
 * an annotated Java class (BeanEntityType) is read by its key, and a bean type of the stand-ins (a
 * design meta) from the row of its table with that fid, each column "f<name>" setting its property.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
    if (type instanceof DataEntityType) {
      return DB.query(DBRoute.meta, "select * from " + type.getAlias() + " where fid = ?", new Object[] { pk }, rs -> {
        Object entity = rs.next() ? ((DataEntityType) type).createInstance() : null;
        for (int i = 1; entity != null && i <= rs.getMetaData().getColumnCount(); i++) {
          IDataEntityProperty p = type.getProperties().get(rs.getMetaData().getColumnLabel(i).substring(1));
          if (p != null && p.getPropertyType().isInstance(rs.getObject(i))) {
            p.setValue(entity, rs.getObject(i));
          }
        }
        return entity;
      });
    }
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
