/*
 * Stand-in for the host's controller of a form view; beside these, its other action methods are
 * called by name.
 */
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBackWraper;

public interface IFormController {
  /** A hook that may handle a whole batch request; non-blank means it did. */
  String batchInvokeAction(String dataParams, Map<String, Object> actionParams);

  void formClosedCallBack(CloseCallBackWraper closeCallBackWraper);

  void destory();

  void checkCsrfToken(String csrfToken);

  String updateCsrfToken();

  void postData(List<Map<String, Object>> postData);

  void registerListener();

  void loadData();
}
