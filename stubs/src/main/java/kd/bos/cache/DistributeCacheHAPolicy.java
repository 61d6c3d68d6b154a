/*
 * Stand-in for the host's high-availability policy of a distributed cache; the in-memory cache of
 * this host has no replicas, so the policy is only handed over.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
  public DistributeCacheHAPolicy(boolean first, boolean second) {
  }
}
