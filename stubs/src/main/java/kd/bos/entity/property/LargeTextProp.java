/*
 * Stand-in for the host's field property of a large text.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LargeTextProp extends DynamicSimpleProperty implements IFieldHandle {
  public LargeTextProp(String name) {
    super(name);
  }
}
