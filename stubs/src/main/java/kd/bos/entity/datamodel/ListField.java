/*
 * Stand-in for the host's field of a list: its key and the property it shows.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {
  private final String key;
  private IDataEntityProperty srcFieldProp;
  private IDataEntityProperty fieldProp;

  public ListField(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
    this.srcFieldProp = srcFieldProp;
  }

  public IDataEntityProperty getFieldProp() {
    return fieldProp;
  }

  public void setFieldProp(IDataEntityProperty fieldProp) {
    this.fieldProp = fieldProp;
  }
}
