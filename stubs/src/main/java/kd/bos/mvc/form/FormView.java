/*
 * Stand-in for the host's form view of an open page: its show parameter, page cache, controller
 * (its one service), data model, controls and the client actions collected while a request runs
 * (the client proxy). A form it shows is opened as a child page, and a showForm action is
 * collected. The controls of a form are rows of bos_formcontrol: the key, the class (a Control
 * with a constructor of the key) and its parameter. An operation runs through OperationExecutor;
 * its message is collected as a notification (type 0 when it succeeded, else 1).
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
  private final FormController controller = new FormController(this);
  private final Map<String, Control> controls = new HashMap<>();
  private FormDataModel model;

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
    return type.isInstance(controller) ? controller : null;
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
  public FormDataModel getModel() {
    if (model == null) {
      model = new FormDataModel(this);
    }
    return model;
  }

  @Override
  public Control getControl(String key) {
    return controls.computeIfAbsent(key, k -> DB.query(DBRoute.meta, "SELECT ctrltype, param FROM bos_formcontrol WHERE formid = ? AND ctrlkey = ?",
        new Object[] { parameter.getFormId(), k }, rs -> {
          if (!rs.next()) {
            return null;
          }
          Control control = (Control) Class.forName(rs.getString(1)).getConstructor(String.class).newInstance(k);
          control.setView(this);
          control.setParam(rs.getString(2));
          return control;
        }));
  }

  /** Collects a client action of one parameter. */
  public void addAction(String name, Object param) {
    Map<String, Object> action = new HashMap<>();
    action.put("a", name);
    action.put("p", Collections.singletonList(param));
    actions.add(action);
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
    addAction("showForm", FormConfigFactory.createConfig(child));
  }

  @Override
  public OperationResult invokeOperation(String operation) {
    return invokeOperation(operation, OperateOption.create());
  }

  @Override
  public OperationResult invokeOperation(String operation, OperateOption option) {
    OperationResult result = OperationExecutor.execute(this, operation, option);
    Map<String, Object> notification = new HashMap<>();
    notification.put("type", result.isSuccess() ? 0 : 1);
    notification.put("content", result.getMessage());
    addAction("ShowNotificationMsg", notification);
    return result;
  }
}
