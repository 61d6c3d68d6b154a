/*
 * Stand-in for the host's field property of a base-data reference: its value is the referenced
 * base-data object.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {
  public BasedataProp(String name) {
    super(name);
  }
}
