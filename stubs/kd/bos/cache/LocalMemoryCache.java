// Stand-in for the host platform: a local (per JVM) cache; hands on to an in-memory map with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expireAt = new ConcurrentHashMap<>();
    private final long timeoutMillis;

    LocalMemoryCache(int timeoutSeconds) {
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    /** The value, or null when absent or older than the cache's timeout. */
    public Object get(String key) {
        Long end = expireAt.get(key);
        if (end != null && System.currentTimeMillis() >= end) {
            values.remove(key);
            expireAt.remove(key);
        }
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
        expireAt.put(key, System.currentTimeMillis() + timeoutMillis);
    }

    /** Removes the given fields from the map kept at key. */
    public void removeMapFields(String key, String[] fields) {
        Object value = get(key);
        if (value instanceof Map) {
            for (String field : fields) {
                ((Map<?, ?>) value).remove(field);
            }
        }
    }
}
