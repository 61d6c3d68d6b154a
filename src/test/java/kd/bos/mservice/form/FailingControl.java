package kd.bos.mservice.form;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;

/** A control of the tests' forms whose actions fail as a form plug-in's code may. */
public class FailingControl extends Control {
  public FailingControl(String key) {
    super(key);
  }

  public void bizError(String message) {
    throw new KDBizException(message);
  }

  public void ruleError(String message) {
    throw new KDBizException(new ErrorCode("bos.br.tfs", message));
  }
}
