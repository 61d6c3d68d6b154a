/*
 * Stand-in for the host's view of an open page.
 */
package kd.bos.form;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
  FormShowParameter getFormShowParameter();

  void cacheFormShowParameter();

  Object getService(Class<?> type);

  String getEntityId();

  String getPageId();

  IDataModel getModel();

  Control getControl(String key);

  List<Object> getActionResult();

  IPageCache getPageCache();

  void showForm(FormShowParameter parameter);

  OperationResult invokeOperation(String operation);

  OperationResult invokeOperation(String operation, OperateOption option);
}
