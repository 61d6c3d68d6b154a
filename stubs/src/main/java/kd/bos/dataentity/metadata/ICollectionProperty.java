/*
 * Stand-in for the host's collection property: its value on an entity is a list (on a dynamic
 * entity a DynamicObjectCollection) of objects of the item type (entry rows, multi-select values).
 */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
  IDataEntityType getItemType();
}
