/*
 * Stand-in for the host's field property of a drop-down list.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty implements IFieldHandle {
  public ComboProp(String name) {
    super(name);
  }
}
