/*
 * Stand-in for the host's collection property of a dynamic entity type (an entry, for one): its
 * value is the DynamicObjectCollection of objects of the item type kept on the object, empty when
 * none was set.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
  private final IDataEntityType itemType;

  public DynamicCollectionProperty(String name, IDataEntityType itemType) {
    super(name);
    this.itemType = itemType;
  }

  @Override
  public IDataEntityType getItemType() {
    return itemType;
  }

  @Override
  public Object getValue(Object entity) {
    return ((DynamicObject) entity).getDynamicObjectCollection(getName());
  }
}
