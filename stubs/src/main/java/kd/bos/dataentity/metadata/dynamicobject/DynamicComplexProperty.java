/*
 * Stand-in for the host's complex property of a dynamic entity type: its value is one referenced
 * DynamicObject, kept on the object under the property's name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
  public DynamicComplexProperty(String name) {
    super(name);
  }
}
