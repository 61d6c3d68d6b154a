/*
 * Stand-in for the host's complex property: its value is one object of another entity type.
 */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
  IDataEntityType getComplexType();
}
