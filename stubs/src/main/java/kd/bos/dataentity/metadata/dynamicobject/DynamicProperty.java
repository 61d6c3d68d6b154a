/*
 * Stand-in for the host's property of a dynamic entity type, with its caption (display name); the
 * value is kept on the object.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
  private String name;
  private String alias;
  private LocaleString displayName;
  private IDataEntityType parent;
  private int ordinal;

  public DynamicProperty() {
  }

  public DynamicProperty(String name) {
    this.name = name;
  }

  void attach(IDataEntityType parent, int ordinal) {
    this.parent = parent;
    this.ordinal = ordinal;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The column: the alias that was set, or else the name with "." as "_". */
  @Override
  public String getAlias() {
    return alias != null ? alias : name.replace('.', '_');
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  @Override
  public LocaleString getDisplayName() {
    return displayName;
  }

  public void setDisplayName(LocaleString displayName) {
    this.displayName = displayName;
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
    return ((DynamicObject) entity).get(name);
  }

  @Override
  public Object getValueFast(Object entity) {
    return getValue(entity);
  }

  @Override
  public void setValue(Object entity, Object value) {
    ((DynamicObject) entity).set(name, value);
  }
}
