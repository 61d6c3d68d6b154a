/*
 * Stand-in for the host's cache-key helper: the account part of a cache key.
 */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
  public static String getAcctId() {
    return RequestContext.get().getAccountId();
  }
}
