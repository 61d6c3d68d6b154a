/*
 * Stand-in for the host's entry (row) type: the property that holds a row's sequence number.
 */
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
  IDataEntityProperty getSeqProperty();
}
