/*
 * Stand-in for the host's binder of script deploy files.
 */
package kd.bos.metadata.deploy;

import kd.bos.dataentity.serialization.DcBinder;

public class DeployScriptBinder extends DcBinder {
  public DeployScriptBinder() {
    super(DeployScript.class);
  }
}
