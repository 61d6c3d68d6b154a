/*
 * Stand-in for the host's factory of domain model types.
 */
package kd.bos.metadata.domainmodel.define;

import kd.bos.metadata.domainmodel.DomainModelType;

public class DomainModelTypeFactory {
  public static DomainModelType getDomainModelType(String modelType, boolean check) {
    return DomainModelType.getDomainModelType(modelType, check);
  }
}
