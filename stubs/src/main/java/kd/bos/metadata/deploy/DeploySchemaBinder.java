/*
 * Stand-in for the host's binder of schedule deploy files; an element of another
 * name is a row of the entity of that number.
 */
package kd.bos.metadata.deploy;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.entity.EntityMetadataCache;

public class DeploySchemaBinder extends DcBinder {
  public DeploySchemaBinder() {
    super(DeploySchema.class);
  }

  @Override
  public IDataEntityType bindToType(String elementName) {
    IDataEntityType type = super.bindToType(elementName);
    return type != null ? type : EntityMetadataCache.getDataEntityType(elementName);
  }
}
