/*
 * Stand-in for the host's collection of the per-language rows of multi-language fields.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
  public DynamicLocaleProperty(String name, IDataEntityType itemType) {
    super(name, itemType);
  }
}
