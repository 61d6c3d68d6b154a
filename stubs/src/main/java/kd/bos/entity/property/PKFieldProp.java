/*
 * Stand-in for the host's field property of a key (id) field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PKFieldProp extends DynamicSimpleProperty implements IFieldHandle {
  public PKFieldProp(String name) {
    super(name);
  }
}
