/*
 * Stand-in for the host's field property of several base-data references: its value is a
 * collection of rows whose property "fbasedataid" is the referenced object, shown by its "name".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField, IFieldHandle {
  public MulBasedataProp(String name, IDataEntityType itemType) {
    super(name, itemType);
  }

  public IDataEntityType getDynamicCollectionItemPropertyType() {
    return getItemType();
  }

  public IComplexProperty getRefBaseProp() {
    return (IComplexProperty) getItemType().getProperties().get("fbasedataid");
  }

  public String getDisplayProp() {
    return "name";
  }
}
