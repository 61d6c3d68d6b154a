/*
 * Stand-in for the host's integration data source linked to a tenant.
 */
package kd.bos.ctsy.api;

public class ISCDataBaseLink {
  private final String number;
  private final String databaseType;

  public ISCDataBaseLink(String number, String databaseType) {
    this.number = number;
    this.databaseType = databaseType;
  }

  public String getNumber() {
    return number;
  }

  public String getDatabaseType() {
    return databaseType;
  }
}
