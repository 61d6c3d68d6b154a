/*
 * Stand-in for the host's cache factory: one distributed cache region per name in this process.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
  private static final CacheFactory COMMON = new CacheFactory();
  private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

  public static CacheFactory getCommonCacheFactory() {
    return COMMON;
  }

  public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
    return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
  }
}
