/*
 * Wraps a distributed sessionless cache of string values, with one cache region per account named
 * "_openapi_" plus the account id. Each key combines the account id, "_openapi_", a cache type and
 * the caller's key. Overloads without an accountId take it from the current request, so both forms
 * reach the same entry for the same account. Entries default to a ten-minute expiry, and inc keeps
 * its counters under the type "inc".
 */
package kd.bos.openapi.base.util;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

public class DistributeCacheUtil {
    /**
     * 10 × 60 = 600 seconds, used by the setters that take no timeout.
     */
    private static final int CACHE_TIME_OUT = 10 * 60;
    private static final String APPID_KEY = "_openapi_";

    private static DistributeSessionlessCache getCache() {
        return getCache(RequestContext.get().getAccountId());
    }

    private static DistributeSessionlessCache getCache(String accountId) {
        // The region name is "_openapi_" followed by the account id, for example "_openapi_100"
        // for account "100".
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(APPID_KEY.concat(accountId),
                new DistributeCacheHAPolicy(true, true));
    }

    public static String getCacheByKey(String cacheType, String key) {
        // Values are read back as String; the setters in this class store only strings.
        return (String) getCache().get(getNewCacheKey(cacheType, key));
    }

    public static void setCacheByKey(String cacheType, String key, String value) {
        getCache().put(getNewCacheKey(cacheType, key), value, CACHE_TIME_OUT, TimeUnit.SECONDS);
    }

    public static void setCacheByKey(String cacheType, String key, String value, int timeout, TimeUnit timeUnit) {
        getCache().put(getNewCacheKey(cacheType, key), value, timeout, timeUnit);
    }

    public static void removeCacheByKey(String cacheType, String key) {
        getCache().remove(getNewCacheKey(cacheType, key));
    }

    public static String getCacheByKey(String cacheType, String key, String accountId) {
        return (String) getCache(accountId).get(getNewCacheKey(accountId, cacheType, key));
    }

    public static void setCacheByKey(String cacheType, String key, String value, String accountId) {
        getCache(accountId).put(getNewCacheKey(accountId, cacheType, key), value, CACHE_TIME_OUT, TimeUnit.SECONDS);
    }

    public static void setCacheByKey(String cacheType, String key, String value, String accountId, int timeout) {
        // Here the timeout always counts seconds. The overload taking a TimeUnit allows other
        // units.
        getCache(accountId).put(getNewCacheKey(accountId, cacheType, key), value, timeout, TimeUnit.SECONDS);
    }

    public static void removeCacheByKey(String cacheType, String key, String accountId) {
        getCache(accountId).remove(getNewCacheKey(accountId, cacheType, key));
    }

    public static boolean isEnable(String accountId) {
        return getCache(accountId).isAvailable();
    }

    public static long inc(String key, String accountId, int timeSecond) {
        // Counters use the same region and key scheme with type "inc", so key "x" for account
        // "100" becomes "100_openapi_inc_x". timeSecond is handed to the cache's inc call.
        return getCache(accountId).inc(getNewCacheKey(accountId, "inc", key), timeSecond);
    }

    private static String getNewCacheKey(String cacheType, String key) {
        String accountId = RequestContext.get().getAccountId();
        return getNewCacheKey(accountId, cacheType, key);
    }

    /**
     * 说明：<p>
     * 新生成缓存key的规则
     */
    private static String getNewCacheKey(String accountId, String cacheType, String key) {
        // Example: account "100", type "token" and key "abc" give "100_openapi_token_abc". A null
        // part becomes "null" through string concatenation.
        String newKey = accountId + APPID_KEY + cacheType + "_" + key;
        return newKey;
    }
}
