/*
 * Stand-in for the host's data-set row: values by position or by field name.
 */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class Row {
  private final DynamicObject values;

  Row(DynamicObject values) {
    this.values = values;
  }

  public Object get(int index) {
    IDataEntityProperty p = values.getDynamicObjectType().getProperties().get(index);
    return values.get(p.getName());
  }

  public Object get(String field) {
    return values.get(field);
  }

  public String getString(String field) {
    return values.getString(field);
  }
}
