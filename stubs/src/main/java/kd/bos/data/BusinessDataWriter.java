/*
 * Stand-in for the host's business-data writer: save inserts each object into the type's table, or
 * replaces the row with its primary key; delete removes the rows of the keys. The columns are the
 * aliases of the type's properties; a text that is null is stored as a blank (" "), which the
 * tables' NOT NULL text columns hold.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BusinessDataWriter {
  public static Object[] save(IDataEntityType type, Object[] entities) {
    for (Object entity : entities) {
      StringBuilder columns = new StringBuilder();
      StringBuilder marks = new StringBuilder();
      List<Object> values = new ArrayList<>();
      for (IDataEntityProperty p : type.getProperties()) {
        columns.append(values.isEmpty() ? "" : ", ").append(p.getAlias());
        marks.append(values.isEmpty() ? "?" : ", ?");
        Object v = p.getValue(entity);
        v = v == null && p.getPropertyType() == String.class ? " " : v;
        values.add(v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v);
      }
      DB.execute(DBRoute.meta, "MERGE INTO " + type.getAlias() + " (" + columns + ") KEY (" + primaryKey(type).getAlias()
          + ") VALUES (" + marks + ")", values.toArray());
    }
    return entities;
  }

  public static void delete(IDataEntityType type, Object[] pks) {
    for (Object pk : pks) {
      DB.execute(DBRoute.meta, "DELETE FROM " + type.getAlias() + " WHERE " + primaryKey(type).getAlias() + " = ?", new Object[] { pk });
    }
  }

  /** The type's primary key, or else its property "id". */
  private static IDataEntityProperty primaryKey(IDataEntityType type) {
    return type.getPrimaryKey() != null ? type.getPrimaryKey() : type.getProperties().get("id");
  }
}
