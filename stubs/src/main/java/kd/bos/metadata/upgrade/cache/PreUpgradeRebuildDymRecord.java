/*
 * Stand-in for the host's record of a form whose runtime metadata a pre-upgrade rebuilt.
 */
package kd.bos.metadata.upgrade.cache;

public class PreUpgradeRebuildDymRecord {
  private String id;
  private String entityId;
  private String number;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }
}
