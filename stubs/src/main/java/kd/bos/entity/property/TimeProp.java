/*
 * Stand-in for the host's field property of a time of day.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TimeProp extends DynamicSimpleProperty implements IFieldHandle {
  public TimeProp(String name) {
    super(name);
  }
}
