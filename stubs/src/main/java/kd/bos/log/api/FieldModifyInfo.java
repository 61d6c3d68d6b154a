/*
 * Stand-in for the host's change of one field in an audit-log record: its caption, and its old and
 * new display values.
 */
package kd.bos.log.api;

public class FieldModifyInfo {
  private final String oldValue;
  private final String newValue;
  private final String displayName;

  public FieldModifyInfo(String oldValue, String newValue, String displayName) {
    this.oldValue = oldValue;
    this.newValue = newValue;
    this.displayName = displayName;
  }

  public String getOldValue() {
    return oldValue;
  }

  public String getNewValue() {
    return newValue;
  }

  public String getDisplayName() {
    return displayName;
  }

  @Override
  public String toString() {
    return displayName + ": " + oldValue + " -> " + newValue;
  }
}
