/*
 * Stand-in for the host's query service: flat rows of an entity's table (see EntityStore).
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class QueryServiceHelper {
  public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
    return query(entityName, selectFields, filters, null);
  }

  public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
    return EntityStore.query(entityName, selectFields, filters, orderBys, -1);
  }

  public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
    DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null, 1);
    return rows.isEmpty() ? null : rows.get(0);
  }
}
