/*
 * Stand-in for the host's entry type: the type of the rows of an entry, stored in the table of its
 * name (alias), each row with its parent's key in the column parentid; the row's sequence number
 * is its property "seq", if it has one.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType implements IEntryType {
  public EntryType(String name) {
    super(name);
  }

  @Override
  public IDataEntityProperty getSeqProperty() {
    return getProperties().get("seq");
  }
}
