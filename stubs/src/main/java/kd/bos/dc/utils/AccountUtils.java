/*
 * Stand-in for the host's account lookup: this host serves one data center, where each account id
 * names an account whose name is the setting account.name (default: the id).
 */
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
  public static Account getAccountById(String accountId) {
    return accountId == null ? null : new Account(System.getProperty("account.name", accountId));
  }
}
