/*
 * Stand-in for the host's entity type: a name, the table it is stored in (alias) and its properties.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
  String getName();

  String getAlias();

  DataEntityPropertyCollection getProperties();
}
