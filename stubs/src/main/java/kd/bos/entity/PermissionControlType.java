/*
 * Stand-in for the host's permission control of an entity.
 */
package kd.bos.entity;

public class PermissionControlType {
  private final boolean anonymousUserControl;

  public PermissionControlType(boolean anonymousUserControl) {
    this.anonymousUserControl = anonymousUserControl;
  }

  /** Whether anonymous (guest) users may use the entity. */
  public boolean isAnonymousUserControl() {
    return anonymousUserControl;
  }
}
