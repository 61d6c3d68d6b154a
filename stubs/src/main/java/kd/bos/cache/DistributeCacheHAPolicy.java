/*
 * Stand-in for the host's availability policy of a distributed cache region.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
