/*
 * Stand-in for the host's complex property: its value on an entity is one referenced object.
 */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
  /** The type of the value; a dynamic property does not declare one. */
  default IDataEntityType getComplexType() {
    return null;
  }
}
