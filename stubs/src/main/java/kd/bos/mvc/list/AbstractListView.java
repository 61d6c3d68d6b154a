/*
 * Stand-in for the host's list view: a form view whose rows the user selects. The keys of the
 * selected rows are kept in the page cache (a JSON list) by the list's grid (DataGrid).
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class AbstractListView extends FormView {
  /** The page-cache key of the selected rows. */
  public static final String SELECTED_ROWS = "bos_selectedrows";

  public AbstractListView(FormShowParameter parameter) {
    super(parameter);
  }

  public ListSelectedRowCollection getSelectedRows() {
    ListSelectedRowCollection rows = new ListSelectedRowCollection();
    String selected = getPageCache().get(SELECTED_ROWS);
    if (selected != null) {
      rows.addAll(SerializationUtils.fromJsonString(selected, List.class));
    }
    return rows;
  }
}
