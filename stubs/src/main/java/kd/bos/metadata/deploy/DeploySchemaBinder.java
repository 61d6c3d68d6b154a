/*
 * Stand-in for the host's binder of schedule deploy files.
 */
package kd.bos.metadata.deploy;

import kd.bos.dataentity.serialization.DcBinder;

public class DeploySchemaBinder extends DcBinder {
  public DeploySchemaBinder() {
    super(DeploySchema.class);
  }
}
