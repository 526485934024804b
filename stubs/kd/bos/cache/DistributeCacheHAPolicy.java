package kd.bos.cache;

/**
 * Stand-in for the platform's high-availability options of a distributed cache. The in-memory
 * cache here has a single copy, so the options change nothing.
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
