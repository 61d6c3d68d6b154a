/*
 * Stand-in for the host's field property of a administrative division.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class AdminDivisionProp extends DynamicSimpleProperty implements IFieldHandle {
  public AdminDivisionProp(String name) {
    super(name);
  }
}
