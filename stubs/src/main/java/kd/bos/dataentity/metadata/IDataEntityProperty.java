/*
 * Stand-in for the host's entity property: its name, the column it is stored in (alias), its
 * caption (display name), and its value on an entity.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
  String getName();

  String getAlias();

  LocaleString getDisplayName();

  IDataEntityType getParent();

  int getOrdinal();

  Object getValue(Object entity);

  Object getValueFast(Object entity);

  void setValue(Object entity, Object value);

  /** The declared type of the value; a dynamic property does not declare one. */
  default Class<?> getPropertyType() {
    return Object.class;
  }
}
