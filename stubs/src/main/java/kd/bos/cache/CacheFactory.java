/*
 * Stand-in for the host's cache factory: one distributed sessionless cache per region, held in
 * the memory of the running host.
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
