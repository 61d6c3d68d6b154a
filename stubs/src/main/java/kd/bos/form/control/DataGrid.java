/*
 * Stand-in for the host's grid of a list: the rows of its form's entity under the page's filter,
 * which light analysis reads through the form's controller (FormController). selectRows keeps the
 * keys of the rows the user selected, for the list view; the control's parameter names its
 * light-analysis data-source plug-in. A new analysis template holds that plug-in and the columns.
 */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.AbstractListView;

public class DataGrid extends Control implements IQingAnalysis {
  public DataGrid(String key) {
    super(key);
  }

  public void selectRows(List<Object> keys) {
    getView().getPageCache().put(AbstractListView.SELECTED_ROWS, SerializationUtils.toJsonString(keys));
  }

  private FormController controller() {
    return (FormController) getView().getService(IFormController.class);
  }

  @Override
  public QingData getQingData(String pageId, int startRow, int limit) {
    return controller().getQingData(startRow, limit);
  }

  @Override
  public QingMeta getQingColumns(String pageId) {
    return controller().getQingColumns();
  }

  @Override
  public String getQingDatasourcePlugin() {
    return getParam();
  }

  @Override
  public Object newTemplate(String pageId) {
    Map<String, Object> template = new HashMap<>();
    template.put("plugin", getQingDatasourcePlugin());
    template.put("columns", getQingColumns(pageId).getColumns());
    return template;
  }

  @Override
  public void setFilterParameter(String filter) {
    getView().getPageCache().put(FormController.FILTER, filter);
  }

  @Override
  public String getFilterParameter() {
    return getView().getPageCache().get(FormController.FILTER);
  }
}
