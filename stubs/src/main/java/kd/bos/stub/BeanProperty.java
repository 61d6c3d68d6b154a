/*
 * Stand-in helper of the ORM stand-ins: one annotated property of a BeanEntityType, read through
 * its getter and written through its setter (converting the column value to the property type).
 */
package kd.bos.stub;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

class BeanProperty implements ISimpleProperty {
  private final IDataEntityType parent;
  private final String name;
  private final String alias;
  private final Method getter;
  private final int ordinal;

  BeanProperty(IDataEntityType parent, String name, String alias, Method getter, int ordinal) {
    this.parent = parent;
    this.name = name;
    this.alias = alias;
    this.getter = getter;
    this.ordinal = ordinal;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getAlias() {
    return alias;
  }

  @Override
  public LocaleString getDisplayName() {
    return null;
  }

  @Override
  public Class<?> getPropertyType() {
    return getter.getReturnType();
  }

  @Override
  public long getPrivacyType() {
    return 0;
  }

  @Override
  public boolean isEncrypt() {
    return false;
  }

  @Override
  public IDataEntityType getParent() {
    return parent;
  }

  @Override
  public int getOrdinal() {
    return ordinal;
  }

  @Override
  public Object getValue(Object entity) {
    try {
      Object v = getter.invoke(entity);
      return v instanceof Character ? v.toString() : v;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Object getValueFast(Object entity) {
    return getValue(entity);
  }

  @Override
  public void setValue(Object entity, Object value) {
    Class<?> t = getter.getReturnType();
    try {
      Method setter = entity.getClass().getMethod("set" + getter.getName().replaceFirst("^(get|is)", ""), t);
      if (value == null && t.isPrimitive()) {
        return;
      }
      if (t == char.class || t == Character.class) {
        value = value.toString().charAt(0);
      } else if ((t == long.class || t == Long.class) && value instanceof Number) {
        value = ((Number) value).longValue();
      } else if ((t == int.class || t == Integer.class) && value instanceof Number) {
        value = ((Number) value).intValue();
      } else if (t == BigDecimal.class && value instanceof Number) {
        value = new BigDecimal(value.toString());
      } else if (t == String.class && value instanceof java.sql.Clob) {
        java.sql.Clob clob = (java.sql.Clob) value;
        value = clob.getSubString(1, (int) clob.length());
      }
      setter.invoke(entity, value);
    } catch (ReflectiveOperationException | java.sql.SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}
