/*
 * Process-local cache with a time limit for each entry, in a map keyed by data center, type and
 * key. Expired entries are removed only when read, replaced, or removed explicitly. An entry that
 * is never read again stays in the map. It also hands out platform LocalMemoryCache regions, which
 * are separate from this map.
 */
package kd.bos.openapi.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

/**
 * 本地缓存：按缓存类型、键和数据中心区分，带超时
 */
public class CacheUtil {

    /**
     * Shared by all threads; ConcurrentHashMap lets reads and writes run without extra locking.
     */
    private static final Map<String, CacheValue> VALUES = new ConcurrentHashMap<>(64);

    private CacheUtil() {
    }

    public static Object getCacheByKey(String cacheType, String key, String accountId) {
        String cacheKey = cacheKey(cacheType, key, accountId);
        CacheValue value = VALUES.get(cacheKey);
        if (value == null) {
            return null;
        }
        // Strict comparison, so an entry is still returned in the very millisecond it expires.
        if (value.expireTime < System.currentTimeMillis()) {
            // Two-argument remove deletes only this expired value, so a fresh value another thread
            // put in the meantime is kept.
            VALUES.remove(cacheKey, value);
            return null;
        }
        return value.value;
    }

    public static void setCacheByKey(String cacheType, String key, Object value, int timeoutSeconds, String accountId) {
        String cacheKey = cacheKey(cacheType, key, accountId);
        if (value == null) {
            // Null is never stored; setting null clears the key, so a cached null can't be told
            // apart from a miss.
            VALUES.remove(cacheKey);
            return;
        }
        // The 1000L makes the product long, so large timeouts don't overflow int; 60 seconds gives
        // now + 60000 ms, and 0 or a negative value makes the entry expire at once.
        VALUES.put(cacheKey, new CacheValue(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    public static void removeCacheByKey(String cacheType, String key, String accountId) {
        VALUES.remove(cacheKey(cacheType, key, accountId));
    }

    /**
     * 某数据中心下某类型的本地缓存（区域为 数据中心|类型），首次取时按超时时间创建
     */
    public static LocalMemoryCache getLocalMemoryCache(String cacheType, int timeoutSeconds, String accountId) {
        // Region name is like "100|token"; each data center and type gets its own cache with the
        // timeout given here.
        return CacheFactory.getCommonCacheFactory().getLocalMemoryCache(accountId + "|" + cacheType, timeoutSeconds);
    }

    private static String cacheKey(String cacheType, String key, String accountId) {
        // Key is like "100|token|abc"; a null part becomes the text "null".
        return accountId + "|" + cacheType + "|" + key;
    }

    private static class CacheValue {

        private final Object value;

        private final long expireTime;

        CacheValue(Object value, long expireTime) {
            this.value = value;
            this.expireTime = expireTime;
        }
    }
}
