/*
 * Stand-in for the host's control of a form view; its action methods are called by name.
 */
package kd.bos.form.control;

public class Control {
  private final String key;

  public Control(String key) {
    this.key = key;
  }

  /** The operation key of an action on the control: the control's key. */
  public String getOpKey(String methodName, Object[] args) {
    return key;
  }
}
