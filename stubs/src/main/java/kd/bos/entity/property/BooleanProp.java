/*
 * Stand-in for the host's field property of a check box.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty implements IFieldHandle {
  public BooleanProp(String name) {
    super(name);
  }
}
