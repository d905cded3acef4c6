/*
 * Wraps CacheUtil and adds the current request's account id to every read, write and removal. When
 * a Class or a value is given, the cache type is its class name. Entries written without a timeout
 * live 3600 seconds.
 */
package kd.bos.openapi.base.util;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.util.CacheUtil;

/**
 * 本地缓存，按数据中心、缓存类型（类名或类型名）和key存取
 */
public class LocalCacheUtil {

    private static final int DEFAULT_TIMEOUT = 3600;

    @SuppressWarnings("unchecked")
    public static <T> T getCacheByKey(Class<T> type, String key) {
        return (T) getCacheByKey(type.getName(), key);
    }

    public static Object getCacheByKey(String cacheType, String key) {
        return CacheUtil.getCacheByKey(cacheType, key, getAccountId());
    }

    /**
     * 以值的类名为缓存类型
     */
    public static void setCacheByKey(String key, Object value) {
        // The runtime class names the cache type, so the value must be non-null and is found only
        // through that exact class: an ArrayList stored here is not found via List.class.
        setCacheByKey(value.getClass().getName(), key, value);
    }

    public static void setCacheByKey(String cacheType, String key, Object value) {
        setCacheByKey(cacheType, key, value, DEFAULT_TIMEOUT);
    }

    public static void setCacheByKey(String cacheType, String key, Object value, int timeoutSeconds) {
        CacheUtil.setCacheByKey(cacheType, key, value, timeoutSeconds, getAccountId());
    }

    public static void removeCacheByKey(Class<?> type, String key) {
        removeCacheByKey(type.getName(), key);
    }

    public static void removeCacheByKey(String cacheType, String key) {
        CacheUtil.removeCacheByKey(cacheType, key, getAccountId());
    }

    private static String getAccountId() {
        // Each method needs a request context on the current thread, since the account id comes
        // from it.
        return RequestContext.get().getAccountId();
    }
}
