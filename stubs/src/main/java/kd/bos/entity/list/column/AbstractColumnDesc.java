/*
 * Stand-in for the host's list column: the value it shows of an object is the value of its
 * field's property; the stand-in applies no user format.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.format.FormatObject;

public class AbstractColumnDesc {
  private final ListField listField;

  public AbstractColumnDesc(ListField listField) {
    this.listField = listField;
  }

  public void setUserFormat(FormatObject userFormat) {
  }

  public void setFormaType(int formatType) {
  }

  public Object getValue(DynamicObject row) {
    return listField.getFieldProp().getValue(row);
  }
}
