/*
 * Stand-in for the host's deploy file of scripts: its scripts as entity rows.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DeployScript {
  private List<DynamicObject> scripts = new ArrayList<>();

  public List<DynamicObject> getScripts() {
    return scripts;
  }

  public void setScripts(List<DynamicObject> scripts) {
    this.scripts = scripts;
  }
}
