/*
 * Stand-in for the host's field property of a decimal number.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty implements IFieldHandle {
  public DecimalProp(String name) {
    super(name);
  }
}
