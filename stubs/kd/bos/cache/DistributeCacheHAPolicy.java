// Stand-in for the host platform: the availability policy of a distributed cache; the in-memory cache needs none.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    /** The flags choose the host's fail-over behaviour; one JVM's in-memory cache has nothing to fail over. */
    public DistributeCacheHAPolicy(boolean a, boolean b) {
    }
}
