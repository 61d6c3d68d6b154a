package kd.bos.mservice.form;

import kd.bos.mservice.form.extpoint.ILightExtMockTestExtPoint;
import kd.bos.mservice.form.extpoint.event.TakeExceptionArgs;

/** The tests' implementation of the light-extension extension point: it keeps the last exception. */
public class TakenExceptions implements ILightExtMockTestExtPoint {
  static Exception last;

  @Override
  public void takeException(TakeExceptionArgs args) {
    last = args.getExp();
  }
}
