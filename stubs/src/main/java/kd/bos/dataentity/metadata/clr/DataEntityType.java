/*
 * Stand-in for the host's entity type of a bean class: each public getter with a setter of the
 * same type is a property, superclass properties first, by name within a class. A List is a
 * collection property (item type from its type argument), a text, number, flag, enum or
 * multilingual value a simple property, anything else a complex property. The simple property
 * "Id" is the primary key; the table (alias) comes from @Table, else the class name. The parent is
 * the type whose property first reached this one, unless that would make a cycle (or, failing that,
 * the parent of the superclass).
 */
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.Table;

public class DataEntityType implements IDataEntityType {
  private final Class<?> type;
  private volatile IDataEntityType parent;
  private DataEntityPropertyCollection properties;

  public DataEntityType(Class<?> type) {
    this.type = type;
  }

  public Class<?> getDataEntityClass() {
    return type;
  }

  @Override
  public String getName() {
    return type.getSimpleName();
  }

  @Override
  public String getAlias() {
    Table table = type.getAnnotation(Table.class);
    return table == null ? getName() : table.value();
  }

  @Override
  public IDataEntityType getParent() {
    Class<?> superType = type.getSuperclass();
    if (parent == null && superType != null && superType != Object.class) {
      return OrmUtils.getDataEntityType(superType).getParent();
    }
    return parent;
  }

  @Override
  public ISimpleProperty getPrimaryKey() {
    IDataEntityProperty pk = getProperties().get("Id");
    return pk instanceof ISimpleProperty ? (ISimpleProperty) pk : null;
  }

  @Override
  public Object createInstance() {
    try {
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new KDException(e, new ErrorCode("createInstance", "Cannot create %s."), type.getName());
    }
  }

  @Override
  public synchronized DataEntityPropertyCollection getProperties() {
    if (properties == null) {
      DataEntityPropertyCollection list = new DataEntityPropertyCollection();
      List<Class<?>> chain = new ArrayList<>();
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
        chain.add(0, c);
      }
      for (Class<?> c : chain) {
        Method[] methods = c.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method getter : methods) {
          String name = getter.getName().startsWith("get") ? getter.getName().substring(3) : "";
          if (name.isEmpty() || getter.getParameterCount() != 0 || !Modifier.isPublic(getter.getModifiers())
              || Modifier.isStatic(getter.getModifiers()) || list.containsKey(name)) {
            continue;
          }
          Method setter;
          try {
            setter = type.getMethod("set" + name, getter.getReturnType());
          } catch (NoSuchMethodException e) {
            continue;
          }
          Class<?> t = getter.getReturnType();
          Property p = List.class.isAssignableFrom(t) ? new CollectionProperty()
              : t.isPrimitive() || CharSequence.class.isAssignableFrom(t) || Number.class.isAssignableFrom(t)
                  || t == Boolean.class || t.isEnum() || Date.class.isAssignableFrom(t) || ILocaleValue.class.isAssignableFrom(t)
                  ? new SimpleProperty() : new ComplexProperty();
          p.init(this, name, getter, setter, list.size());
          list.add(p);
        }
      }
      properties = list;
    }
    return properties;
  }

  /**
   * The type of a class that a property of this type holds; this type becomes its parent if it has
   * none and is not below it.
   */
  IDataEntityType typeOf(Class<?> c) {
    DataEntityType t = (DataEntityType) OrmUtils.getDataEntityType(c);
    IDataEntityType above = this;
    while (above != null && above != t) {
      above = above.getParent();
    }
    if (t.parent == null && above == null) {
      t.parent = this;
    }
    return t;
  }

  static class Property implements IDataEntityProperty {
    DataEntityType parent;
    String name;
    Method getter;
    Method setter;
    int ordinal;

    void init(DataEntityType parent, String name, Method getter, Method setter, int ordinal) {
      this.parent = parent;
      this.name = name;
      this.getter = getter;
      this.setter = setter;
      this.ordinal = ordinal;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getAlias() {
      return name;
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
    public LocaleString getDisplayName() {
      return null;
    }

    @Override
    public Class<?> getPropertyType() {
      return getter.getReturnType();
    }

    @Override
    public Object getValue(Object entity) {
      try {
        return getter.invoke(entity);
      } catch (ReflectiveOperationException e) {
        throw new KDException(e, new ErrorCode("getValue", "Cannot read %s."), name);
      }
    }

    @Override
    public Object getValueFast(Object entity) {
      return getValue(entity);
    }

    @Override
    public void setValue(Object entity, Object value) {
      try {
        setter.invoke(entity, value);
      } catch (ReflectiveOperationException e) {
        throw new KDException(e, new ErrorCode("setValue", "Cannot set %s."), name);
      }
    }
  }

  static class SimpleProperty extends Property implements ISimpleProperty {
    @Override
    public long getPrivacyType() {
      return 0;
    }

    @Override
    public boolean isEncrypt() {
      return false;
    }
  }

  static class ComplexProperty extends Property implements IComplexProperty {
    @Override
    public IDataEntityType getComplexType() {
      return parent.typeOf(getPropertyType());
    }
  }

  static class CollectionProperty extends Property implements ICollectionProperty {
    @Override
    public IDataEntityType getItemType() {
      ParameterizedType t = (ParameterizedType) getter.getGenericReturnType();
      return parent.typeOf((Class<?>) t.getActualTypeArguments()[0]);
    }
  }
}
