/*
 * Stand-in for the host's metadata serializer of a model type; it gives that model's binder.
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

public class MetadataSerializer {
  private final DcBinder binder;

  public MetadataSerializer(String modelType) {
    this.binder = new MetadataDcXmlBinder(DomainModelType.getDomainModelType(modelType, false));
  }

  public DcBinder getBinder() {
    return binder;
  }
}
