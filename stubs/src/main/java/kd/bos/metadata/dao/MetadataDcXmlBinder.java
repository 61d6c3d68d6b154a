/*
 * Stand-in for the host's binder that reads stored metadata XML: the main language's XML first,
 * then each language's XML into the same objects (getLCId is the language being read).
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

public class MetadataDcXmlBinder extends DomainModelBinder {
  public MetadataDcXmlBinder(DomainModelType domainModelType) {
    super(domainModelType);
  }
}
