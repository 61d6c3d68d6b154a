/*
 * Stand-in for the host's list view: a form view whose rows the user selects.
 */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class AbstractListView extends FormView {
  private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

  public AbstractListView(FormShowParameter parameter) {
    super(parameter);
  }

  public ListSelectedRowCollection getSelectedRows() {
    return selectedRows;
  }
}
