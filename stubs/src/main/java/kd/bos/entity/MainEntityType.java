/*
 * Stand-in for the host's main entity type (a form's data entity).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
  public MainEntityType() {
  }

  public MainEntityType(String name) {
    super(name);
  }
}
