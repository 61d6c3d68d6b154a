/*
 * Stand-in for the host's event of an audit-log business plug-in: also the keys of the objects of
 * the operation, and the keys of those that the plug-ins ask to log.
 */
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class BeforeSaveAuditLogBizEvent extends BeforeSaveAuditLogEvent {
  private final List<Object> pks;
  private final List<Object> needMonitorPks = new ArrayList<>();

  public BeforeSaveAuditLogBizEvent(String cloudId, String appId, String entityNumber, String operate, List<Object> pks) {
    super(cloudId, appId, entityNumber, operate);
    this.pks = pks;
  }

  public List<Object> getPks() {
    return pks;
  }

  public List<Object> getNeedMonitorPks() {
    return needMonitorPks;
  }
}
