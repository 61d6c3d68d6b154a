/*
 * Stand-in for the host's handle of a field property: its list column, and its plain display
 * value, which in the stand-in is the value itself.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public interface IFieldHandle {
  default AbstractColumnDesc getListColumnDesc(ListField listField) {
    return new AbstractColumnDesc(listField);
  }

  default Object getBasePropDisplayValue(DynamicObject row) {
    return ((IDataEntityProperty) this).getValue(row);
  }
}
