/*
 * Stand-in for the host's event of an audit-log plug-in: the cloud, app, entity and operation, and
 * the fields that the plug-ins add to monitor.
 */
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class BeforeSaveAuditLogEvent {
  private final String cloudId;
  private final String appId;
  private final String entityNumber;
  private final String operate;
  private final List<String> needMonitorFields = new ArrayList<>();

  public BeforeSaveAuditLogEvent(String cloudId, String appId, String entityNumber, String operate) {
    this.cloudId = cloudId;
    this.appId = appId;
    this.entityNumber = entityNumber;
    this.operate = operate;
  }

  public String getCloudId() {
    return cloudId;
  }

  public String getAppId() {
    return appId;
  }

  public String getEntityNumber() {
    return entityNumber;
  }

  public String getOperate() {
    return operate;
  }

  public List<String> getNeedMonitorFields() {
    return needMonitorFields;
  }
}
