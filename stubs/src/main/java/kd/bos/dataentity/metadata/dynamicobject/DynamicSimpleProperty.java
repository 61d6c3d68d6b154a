/*
 * Stand-in for the host's simple property of a dynamic entity type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
  public DynamicSimpleProperty() {
  }

  public DynamicSimpleProperty(String name) {
    super(name);
  }
}
