/*
 * Stand-in for the host's extension point of audit-log fields: the apps a plug-in serves, and the
 * fields it asks to monitor on an operation.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeSaveAuditLogEvent;
import kd.bos.entity.plugin.args.GetMonitorAppIdArgs;

public interface IAuditLogFieldExtPlugin {
  void getMonitorAppIds(GetMonitorAppIdArgs args);

  void getMonitorFields(BeforeSaveAuditLogEvent event);
}
