/*
 * Stand-in for the host's data-center account.
 */
package kd.bos.dc.api.model;

public class Account {
  private final String accountName;

  public Account(String accountName) {
    this.accountName = accountName;
  }

  public String getAccountName() {
    return accountName;
  }

  /** The database instances of the account: one per route of the stand-in's one database. */
  public java.util.List<DBInstance> getDBInstanceList(boolean includeReadOnly) {
    return java.util.Arrays.asList(new DBInstance("sys"), new DBInstance("meta"), new DBInstance("log"));
  }
}
