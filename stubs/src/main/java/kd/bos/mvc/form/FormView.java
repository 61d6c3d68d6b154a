/*
 * Stand-in for the host's form view of an open page: its show parameter, page cache and the client
 * actions collected while a request runs. A form it shows is opened as a child page, and a
 * showForm action is collected. It holds no controls, model, services or operations yet.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.cache.PageCache;

public class FormView extends AbstractFormView {
  private final FormShowParameter parameter;
  private final List<Object> actions = new ArrayList<>();

  public FormView(FormShowParameter parameter) {
    this.parameter = parameter;
  }

  @Override
  public FormShowParameter getFormShowParameter() {
    return parameter;
  }

  @Override
  public void cacheFormShowParameter() {
    // the open page holds this parameter itself
  }

  @Override
  public Object getService(Class<?> type) {
    return null;
  }

  @Override
  public String getEntityId() {
    return parameter.getFormConfig() == null ? null : parameter.getFormConfig().getEntityTypeId();
  }

  @Override
  public String getPageId() {
    return parameter.getPageId();
  }

  @Override
  public IDataModel getModel() {
    return null;
  }

  @Override
  public Control getControl(String key) {
    return null;
  }

  /** The actions collected so far; the list is handed on and the view starts a new one. */
  @Override
  public List<Object> getActionResult() {
    List<Object> result = new ArrayList<>(actions);
    actions.clear();
    return result;
  }

  @Override
  public IPageCache getPageCache() {
    return new PageCache(parameter.getPageId());
  }

  @Override
  public void showForm(FormShowParameter child) {
    child.setParentPageId(parameter.getPageId());
    child.setRootPageId(parameter.getRootPageId());
    Map<String, Object> action = new HashMap<>();
    action.put("a", "showForm");
    action.put("p", Collections.singletonList(FormConfigFactory.createConfig(child)));
    actions.add(action);
  }

  @Override
  public OperationResult invokeOperation(String operation) {
    return invokeOperation(operation, OperateOption.create());
  }

  @Override
  public OperationResult invokeOperation(String operation, OperateOption option) {
    return null;
  }
}
