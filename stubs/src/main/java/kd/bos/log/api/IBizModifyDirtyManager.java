/*
 * Stand-in for the host's interface of the audit-log change builder of one operation: init with
 * the objects the operation saved or deleted, then the change record of each by its key.
 */
package kd.bos.log.api;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.log.api.dto.InitBizModifyDirtyManagerParam;

public interface IBizModifyDirtyManager {
  void init(DynamicObjectType dynamicObjectType, DynamicObject[] successObjs, String operate);

  void init(InitBizModifyDirtyManagerParam param);

  String[] getModifyFieldsFullNameInMonitor(String pkValue);

  Tuple<String, String> getModifyContent(String pkValue);

  EntityModifyInfo getEntityModifyInfo(String pkValue);
}
