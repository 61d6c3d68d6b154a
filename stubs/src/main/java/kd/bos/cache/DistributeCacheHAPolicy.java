/*
 * Stand-in for the host's availability policy of a distributed cache region; the regions of this
 * host live in its memory, so the policy is only handed over.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
  public DistributeCacheHAPolicy() {
  }

  public DistributeCacheHAPolicy(boolean first, boolean second) {
  }
}
