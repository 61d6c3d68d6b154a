/*
 * Stand-in for the host's entity type: a name, the table it is stored in (alias), its properties,
 * its parent type and primary key.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
  String getName();

  String getAlias();

  DataEntityPropertyCollection getProperties();

  /** The type that holds this one as a complex or collection property; none for a root. */
  default IDataEntityType getParent() {
    return null;
  }

  default ISimpleProperty getPrimaryKey() {
    return null;
  }

  default Object createInstance() {
    throw new UnsupportedOperationException("createInstance of " + getName());
  }
}
