/*
 * Stand-in for the host's field property of a multi-language text; its value is an OrmLocaleValue.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty implements IFieldHandle {
  public MuliLangTextProp(String name) {
    super(name);
  }
}
