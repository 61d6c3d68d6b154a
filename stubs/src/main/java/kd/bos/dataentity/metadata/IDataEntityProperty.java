/*
 * Stand-in for the host's entity property: its name, the column it is stored in (alias), and its
 * value on an entity.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
  String getName();

  String getAlias();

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
