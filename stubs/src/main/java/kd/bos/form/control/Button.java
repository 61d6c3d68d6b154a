/*
 * Stand-in for the host's button: a click runs the form operation that its parameter names.
 */
package kd.bos.form.control;

public class Button extends Control {
  public Button(String key) {
    super(key);
  }

  public void click() {
    getView().invokeOperation(getParam());
  }
}
