/*
 * Stand-in for the host's account: its database instances, one per route of the stand-in's one
 * database.
 */
package kd.bos.dc.api.model;

import java.util.Arrays;
import java.util.List;

public class Account {
  private final String accountId;

  public Account(String accountId) {
    this.accountId = accountId;
  }

  public String getAccountId() {
    return accountId;
  }

  public List<DBInstance> getDBInstanceList(boolean includeReadOnly) {
    return Arrays.asList(new DBInstance("sys"), new DBInstance("meta"), new DBInstance("log"));
  }
}
