/*
 * Stand-in for the host's extension point of audit-log business plug-ins: before the audit log of
 * an operation is saved, a plug-in names the fields to monitor and the objects to log.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeSaveAuditLogBizEvent;

public interface IAuditLogBizExtPlugin {
  void beforeSaveAuditLog(BeforeSaveAuditLogBizEvent event);
}
