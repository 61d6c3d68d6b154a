/*
 * Stand-in for the host's arguments of the audit-log change builder: the entity type, the objects
 * the operation saved or deleted, the operation key, whether the log rules give monitored fields,
 * and whether the operation calls the audit plug-ins.
 */
package kd.bos.log.api.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class InitBizModifyDirtyManagerParam {
  private DynamicObjectType dynamicObjectType;
  private DynamicObject[] successObjs;
  private String operate;
  private boolean logEnable;
  private boolean auditLogEnableByOperation;

  public DynamicObjectType getDynamicObjectType() {
    return dynamicObjectType;
  }

  public void setDynamicObjectType(DynamicObjectType dynamicObjectType) {
    this.dynamicObjectType = dynamicObjectType;
  }

  public DynamicObject[] getSuccessObjs() {
    return successObjs;
  }

  public void setSuccessObjs(DynamicObject[] successObjs) {
    this.successObjs = successObjs;
  }

  public String getOperate() {
    return operate;
  }

  public void setOperate(String operate) {
    this.operate = operate;
  }

  public boolean isLogEnable() {
    return logEnable;
  }

  public void setLogEnable(boolean logEnable) {
    this.logEnable = logEnable;
  }

  public boolean isAuditLogEnableByOperation() {
    return auditLogEnableByOperation;
  }

  public void setAuditLogEnableByOperation(boolean auditLogEnableByOperation) {
    this.auditLogEnableByOperation = auditLogEnableByOperation;
  }
}
