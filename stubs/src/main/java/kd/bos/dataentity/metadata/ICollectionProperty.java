/*
 * Stand-in for the host's collection property: its value is a list of objects of the item type.
 */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
  IDataEntityType getItemType();
}
