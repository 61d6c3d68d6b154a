/*
 * Stand-in for the host's binder of a domain model's metadata objects.
 */
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.serialization.DcBinder;

public class DomainModelBinder extends DcBinder {
  public DomainModelBinder(DomainModelType domainModelType) {
    super(domainModelType.getElementTypes());
  }
}
