/*
 * Stand-in for the host's deploy file of schedules: its schemas as entity rows.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DeploySchema {
  private List<DynamicObject> schemas = new ArrayList<>();

  public List<DynamicObject> getSchemas() {
    return schemas;
  }

  public void setSchemas(List<DynamicObject> schemas) {
    this.schemas = schemas;
  }
}
