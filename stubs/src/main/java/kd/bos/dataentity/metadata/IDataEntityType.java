/*
 * Stand-in for the host's entity type: a name, the table it is stored in (alias) and its properties;
 * the primary key is the property "id" unless the type says otherwise.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
  String getName();

  String getAlias();

  DataEntityPropertyCollection getProperties();

  default ISimpleProperty getPrimaryKey() {
    return (ISimpleProperty) getProperties().get("id");
  }
}
