/*
 * Stand-in for the host's control of a form view; its action methods are called by name. The
 * view that holds it and its parameter (see FormView.getControl) are set when the view creates it.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
  private final String key;
  private IFormView view;
  private String param;

  public Control(String key) {
    this.key = key;
  }

  /** The operation key of an action on the control: the control's key. */
  public String getOpKey(String methodName, Object[] args) {
    return key;
  }

  public IFormView getView() {
    return view;
  }

  public void setView(IFormView view) {
    this.view = view;
  }

  public String getParam() {
    return param;
  }

  public void setParam(String param) {
    this.param = param;
  }
}
