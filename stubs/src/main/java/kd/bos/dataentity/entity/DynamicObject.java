/*
 * Stand-in for the host's dynamic entity object: values by property name, of a DynamicObjectType.
 * A name with dots ("group.number") is first looked for as a property of its own (a flat query
 * row), and else followed through the referenced objects. The primary key is the property "id".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
  private final DynamicObjectType type;
  private final Map<String, Object> values = new HashMap<>();
  private final DataEntityState state = new DataEntityState(this);

  public DynamicObject(DynamicObjectType type) {
    this.type = type;
  }

  public DynamicObjectType getDynamicObjectType() {
    return type;
  }

  public IDataEntityType getDataEntityType() {
    return type;
  }

  public DataEntityState getDataEntityState() {
    return state;
  }

  public Object get(String name) {
    String key = name.toLowerCase();
    if (values.containsKey(key)) {
      return values.get(key);
    }
    int dot = key.indexOf('.');
    if (dot > 0 && values.containsKey(key.replace('.', '_'))) {
      return values.get(key.replace('.', '_'));
    }
    if (dot > 0 && values.get(key.substring(0, dot)) instanceof DynamicObject) {
      return ((DynamicObject) values.get(key.substring(0, dot))).get(key.substring(dot + 1));
    }
    return null;
  }

  public void set(String name, Object value) {
    String key = name.toLowerCase();
    if (!Objects.equals(values.put(key, value), value)) {
      state.markDirty(key);
    }
  }

  public Object getPkValue() {
    return get("id");
  }

  public String getString(String name) {
    Object v = get(name);
    return v == null ? null : v.toString();
  }

  public int getInt(String name) {
    Object v = get(name);
    return v instanceof Number ? ((Number) v).intValue() : v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString().trim());
  }

  public long getLong(String name) {
    Object v = get(name);
    return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
  }

  public boolean getBoolean(String name) {
    Object v = get(name);
    return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
  }

  public BigDecimal getBigDecimal(String name) {
    Object v = get(name);
    return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
  }

  public Date getDate(String name) {
    return (Date) get(name);
  }

  public DynamicObject getDynamicObject(String name) {
    return (DynamicObject) get(name);
  }

  public DynamicObject getDynamicObject(IDataEntityProperty property) {
    return (DynamicObject) property.getValue(this);
  }

  public DynamicObjectCollection getDynamicObjectCollection(String name) {
    Object v = get(name);
    if (v == null) {
      v = new DynamicObjectCollection();
      values.put(name.toLowerCase(), v);
    }
    return (DynamicObjectCollection) v;
  }
}
