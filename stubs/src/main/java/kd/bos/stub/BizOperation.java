/*
 * Stand-in for the host's operation pipeline, as far as its audit log goes. An operation (save,
 * delete, ...) is run on objects of an entity, given as maps of property values (an entry as a
 * list of rows), each with its "id". A stored object or entry row is loaded and takes the values
 * given (the values it is not given stay; rows not given are removed); any other is new. As after
 * the operation, one new BizModifyDirtyManager then builds the change records, which come back by
 * key: flag, changed fields, record, text and whether plug-ins gave monitored fields. When the
 * caller says that the operation has its audit plug-ins on, the manager calls them too. Nothing is
 * written to the database.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.log.api.dto.InitBizModifyDirtyManagerParam;
import kd.bos.mservice.bizlog.BizModifyDirtyManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizOperation {
  public static Map<String, Object> execute(String entity, String operate, List<Map<String, Object>> objects) {
    return execute(entity, operate, objects, false);
  }

  public static Map<String, Object> execute(String entity, String operate, List<Map<String, Object>> objects, boolean auditPlugins) {
    MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
    List<DynamicObject> done = new ArrayList<>();
    for (Map<String, Object> values : objects) {
      Map<Object, DynamicObject> stored = BusinessDataServiceHelper.loadFromCache(new Object[] { values.get("id") }, type);
      done.add(apply(stored.isEmpty() ? new DynamicObject(type) : stored.values().iterator().next(), values));
    }
    InitBizModifyDirtyManagerParam param = new InitBizModifyDirtyManagerParam();
    param.setDynamicObjectType(type);
    param.setSuccessObjs(done.toArray(new DynamicObject[0]));
    param.setOperate(operate);
    param.setLogEnable(true);
    param.setAuditLogEnableByOperation(auditPlugins);
    BizModifyDirtyManager manager = new BizModifyDirtyManager();
    manager.init(param);
    Map<String, Object> records = new LinkedHashMap<>();
    for (DynamicObject o : done) {
      String pk = String.valueOf(o.getPkValue());
      Tuple<String, String> content = manager.getModifyContent(pk);
      Map<String, Object> record = new LinkedHashMap<>();
      record.put("flag", manager.getModifyFlag(pk));
      record.put("fields", manager.getModifyFieldsFullNameInMonitor(pk));
      record.put("record", manager.getEntityModifyInfo(pk));
      record.put("text", content == null ? null : content.item1);
      record.put("plugin", manager.existMonitorFieldFromPlugin());
      records.put(pk, record);
    }
    return records;
  }

  @SuppressWarnings("unchecked")
  private static DynamicObject apply(DynamicObject o, Map<String, Object> values) {
    values.forEach((name, value) -> {
      IDataEntityProperty p = o.getDataEntityType().getProperties().get(name);
      if (p instanceof ICollectionProperty) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> row : (List<Map<String, Object>>) value) {
          DynamicObject stored = o.getDynamicObjectCollection(name).stream()
              .filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(row.get("id")))).findFirst().orElse(null);
          rows.add(apply(stored != null ? stored : new DynamicObject((DynamicObjectType) ((ICollectionProperty) p).getItemType()), row));
        }
        o.set(name, rows);
      } else if (p instanceof DecimalProp && value != null) {
        BigDecimal decimal = new BigDecimal(value.toString());
        if (!(o.get(name) instanceof BigDecimal) || decimal.compareTo((BigDecimal) o.get(name)) != 0) {
          o.set(name, decimal);
        }
      } else if (o.getPkValue() == null || !"id".equalsIgnoreCase(name)) {
        o.set(name, value);
      }
    });
    return o;
  }
}
