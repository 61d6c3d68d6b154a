/*
 * Stand-in helper of the ORM stand-ins: an entity number is a table of that name (in the H2
 * database of kd.bos.db.DB), a property a column, and a reference path such as group.number the
 * column group_number. Rows come back as DynamicObjects keyed by the selected property names; a
 * long text (CLOB) comes back as a String. Whole objects of a type (load) come with the rows of
 * their entries: the rows of the entry's table whose column parentid holds the object's key.
 */
package kd.bos.stub;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;

public class EntityStore {
  /** The column of an entry row that holds its parent's key. */
  public static final String PARENT = "parentid";

  /** The quoted column of a property (path). */
  public static String column(String property) {
    return quote(property.trim().replace('.', '_'));
  }

  public static String quote(String name) {
    return '"' + name.toUpperCase() + '"';
  }

  /** A value as JDBC takes it. */
  public static Object sqlValue(Object v) {
    return v instanceof Character ? v.toString() : v;
  }

  public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
    List<String> fields = new ArrayList<>();
    StringBuilder select = new StringBuilder();
    for (String f : selectFields == null || selectFields.trim().isEmpty() ? new String[] { "*" } : selectFields.split(",")) {
      if (!f.trim().isEmpty()) {
        fields.add(f.trim());
        select.append(select.length() == 0 ? "" : ", ").append(f.trim().equals("*") ? "*" : column(f));
      }
    }
    List<Object> params = new ArrayList<>();
    StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(quote(entity));
    String where = where(filters, params);
    if (!where.isEmpty()) {
      sql.append(" WHERE ").append(where);
    }
    if (orderBy != null && !orderBy.trim().isEmpty()) {
      StringBuilder order = new StringBuilder();
      for (String part : orderBy.split(",")) {
        String[] words = part.trim().split("\\s+");
        order.append(order.length() == 0 ? "" : ", ").append(column(words[0])).append(words.length > 1 ? " " + words[1] : "");
      }
      sql.append(" ORDER BY ").append(order);
    }
    if (top > 0) {
      sql.append(" LIMIT ").append(top);
    }
    return DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> rows(entity, fields, rs));
  }

  /** The objects of a type that pass the filter, as loaded from the database, with their entry rows. */
  public static List<DynamicObject> load(DynamicObjectType type, QFilter filter) {
    return load(type, filter, new HashMap<>());
  }

  private static List<DynamicObject> load(DynamicObjectType type, QFilter filter, Map<DynamicObject, Object> parents) {
    List<DynamicObject> objects = new ArrayList<>();
    Map<Object, DynamicObject> byId = new HashMap<>();
    String order = type.getProperties().containsKey("seq") ? "seq" : "id";
    for (DynamicObject row : query(type.getAlias(), "*", new QFilter[] { filter }, order, -1)) {
      DynamicObject o = new DynamicObject(type);
      for (IDataEntityProperty p : type.getProperties()) {
        if (!(p instanceof ICollectionProperty)) {
          o.set(p.getName(), row.get(p.getAlias()));
        }
      }
      parents.put(o, row.get(PARENT));
      objects.add(o);
      byId.put(o.getPkValue(), o);
    }
    for (ICollectionProperty entry : type.getProperties().getCollectionProperties(false)) {
      if (entry.getItemType() instanceof EntryType && !byId.isEmpty()) {
        Map<DynamicObject, Object> rowParents = new HashMap<>();
        for (DynamicObject row : load((EntryType) entry.getItemType(), new QFilter(PARENT, "in", byId.keySet()), rowParents)) {
          byId.get(rowParents.get(row)).getDynamicObjectCollection(entry.getName()).add(row);
        }
      }
    }
    objects.forEach(o -> o.getDataEntityState().setFromDatabase(true));
    return objects;
  }

  public static String where(QFilter[] filters, List<Object> params) {
    StringBuilder where = new StringBuilder();
    for (int i = 0; filters != null && i < filters.length; i++) {
      if (filters[i] != null) {
        where.append(where.length() == 0 ? "" : " AND ").append(filters[i].toSql(params));
      }
    }
    return where.toString();
  }

  private static DynamicObjectCollection rows(String entity, List<String> fields, ResultSet rs) throws Exception {
    ResultSetMetaData md = rs.getMetaData();
    List<String> names = fields;
    if (fields.contains("*")) {
      names = new ArrayList<>();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        names.add(md.getColumnLabel(i).toLowerCase());
      }
    }
    DynamicObjectType type = new DynamicObjectType(entity);
    names.forEach(type::registerSimpleProperty);
    DynamicObjectCollection rows = new DynamicObjectCollection();
    while (rs.next()) {
      DynamicObject row = new DynamicObject(type);
      for (int i = 0; i < names.size(); i++) {
        Object value = rs.getObject(i + 1);
        row.set(names.get(i), value instanceof Clob ? rs.getString(i + 1) : value);
      }
      rows.add(row);
    }
    return rows;
  }
}
