/*
 * Stand-in for the host's operation executor of a form view, on the page's data (FormDataModel):
 * save writes the values of the entity's fields to its row (a new object gets a new id, and a new
 * bill the status A); submit moves a stored bill from status A to B, audit from B to C, and either
 * is refused in any other status. Any other operation, and any on a list or a form without an
 * entity, is not a valid operation key. This executor reads no option.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.stub.EntityStore;

class OperationExecutor {
  private static final String PROJECT = "bos-mvc";

  static OperationResult execute(FormView view, String operation, OperateOption option) {
    MainEntityType type = view.getEntityId() == null || view instanceof AbstractListView ? null : EntityMetadataCache.getDataEntityType(view.getEntityId());
    String status = type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : null;
    FormDataModel model = view.getModel();
    OperationResult result = new OperationResult();
    if ("save".equals(operation) && type != null) {
      if (model.getValue("id") == null) {
        model.setValue("id", String.valueOf(DB.genGlobalLongId()));
        if (status != null && model.getValue(status) == null) {
          model.setValue(status, "A");
        }
      }
      save(type, model.getValues());
      result.setSuccess(true);
      result.setMessage(ResManager.loadKDString("保存成功。", "OperationExecutor_0", PROJECT));
    } else if (("submit".equals(operation) || "audit".equals(operation)) && status != null) {
      boolean submit = "submit".equals(operation);
      String from = submit ? "A" : "B";
      boolean stored = model.getValue("id") != null && exists(type, model.getValue("id"));
      result.setSuccess(stored && from.equals(model.getValue(status)));
      if (result.isSuccess()) {
        model.setValue(status, submit ? "B" : "C");
        DB.execute(DBRoute.meta, "UPDATE " + EntityStore.quote(type.getName()) + " SET " + EntityStore.column(status) + " = ? WHERE ID = ?",
            new Object[] { model.getValue(status), model.getValue("id") });
        result.setMessage(submit ? ResManager.loadKDString("提交成功。", "OperationExecutor_1", PROJECT)
            : ResManager.loadKDString("审核成功。", "OperationExecutor_2", PROJECT));
      } else {
        result.setMessage(submit ? ResManager.loadKDString("只有已保存的暂存单据才能提交。", "OperationExecutor_3", PROJECT)
            : ResManager.loadKDString("只有已提交的单据才能审核。", "OperationExecutor_4", PROJECT));
      }
    } else {
      throw new KDException(BosErrorCode.operateKeyNotValid,
          String.format(ResManager.loadKDString("表单“%1$s”没有操作“%2$s”。", "OperationExecutor_5", PROJECT), view.getFormShowParameter().getFormId(), operation));
    }
    model.updateCache();
    return result;
  }

  private static boolean exists(MainEntityType type, Object id) {
    return DB.query(DBRoute.meta, "SELECT 1 FROM " + EntityStore.quote(type.getName()) + " WHERE ID = ?", new Object[] { id }, rs -> rs.next());
  }

  /** Writes the values of the entity's fields: an update of the stored row, else an insert. */
  private static void save(MainEntityType type, Map<String, Object> values) {
    List<String> fields = values.keySet().stream().filter(type.getProperties()::containsKey).collect(Collectors.toList());
    List<Object> params = new ArrayList<>();
    fields.forEach(f -> params.add(values.get(f)));
    String table = EntityStore.quote(type.getName());
    if (exists(type, values.get("id"))) {
      params.add(values.get("id"));
      DB.execute(DBRoute.meta, "UPDATE " + table + " SET " + fields.stream().map(f -> EntityStore.column(f) + " = ?").collect(Collectors.joining(", "))
          + " WHERE ID = ?", params.toArray());
    } else {
      DB.execute(DBRoute.meta, "INSERT INTO " + table + " (" + fields.stream().map(EntityStore::column).collect(Collectors.joining(", ")) + ") VALUES ("
          + fields.stream().map(f -> "?").collect(Collectors.joining(", ")) + ")", params.toArray());
    }
  }
}
