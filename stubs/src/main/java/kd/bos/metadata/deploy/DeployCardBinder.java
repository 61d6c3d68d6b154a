/*
 * Stand-in for the host's binder of card deploy files.
 */
package kd.bos.metadata.deploy;

import kd.bos.dataentity.serialization.DcBinder;

public class DeployCardBinder extends DcBinder {
  public DeployCardBinder() {
    super(DeployCard.class);
  }
}
