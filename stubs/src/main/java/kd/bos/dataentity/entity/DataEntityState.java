/*
 * Stand-in for the host's state of an entity object: whether it was changed since it was read.
 */
package kd.bos.dataentity.entity;

public class DataEntityState {
  private boolean dirty;

  public boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }
}
