// Stand-in for the host platform: hands out caches by region; each hands on to an in-memory map with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The shared cache of the region (one per region in this JVM). */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributed.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** The local cache of the region, its entries living timeoutSeconds (fixed by the region's first call). */
    public LocalMemoryCache getLocalMemoryCache(String region, int timeoutSeconds) {
        return local.computeIfAbsent(region, r -> new LocalMemoryCache(timeoutSeconds));
    }
}
