/*
 * Keeps, per account, an in-memory map from API service id to an ApiUriModel built from the
 * furlformat column of t_open_apiservice, and evicts cached API and filter models by URL.
 * getAllApiUriModelCache loads that map from the database on the first miss while holding a lock.
 * The other map methods read or edit the same cached map object, so callers for one account share
 * it until the cache entry expires or is replaced.
 */
package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.model.ApiUriModel;
import kd.bos.openapi.common.util.CacheUtil;

public class ApiUriModelCacheUtil {
    private static final String API_URI_MODEL = "ApiUriModel_Key";

    /**
     * 7天
     */
    private static final int TIME_OUT_IN_SECONDS = 604800;

    private static LocalMemoryCache getLocalMemoryCache() {
        return getLocalMemoryCache(ApiUriModel.class.getName());
    }

    /**
     * The current request's account id is passed along, so each account gets its own cache of this
     * type and its own map under API_URI_MODEL.
     */
    private static LocalMemoryCache getLocalMemoryCache(String cacheType) {
        return CacheUtil.getLocalMemoryCache(cacheType,
                TIME_OUT_IN_SECONDS,
                RequestContext.get().getAccountId());
    }

    /**
     * Fetches the whole map first, which may load it from the database. It then overwrites the
     * entry for id and writes the map back under the same key.
     */
    public static void removeAndSetApiUriModelCache(String id, String uriPattern) {
        Map<String, ApiUriModel> map = getAllApiUriModelCache();
        map.put(id, new ApiUriModel(uriPattern));
        getLocalMemoryCache().put(API_URI_MODEL, map);
    }
    public static void removeApiUriModelCache(String id) {
        getLocalMemoryCache().removeMapFields(API_URI_MODEL, new String[]{id});
    }

    private static final ReentrantLock R_LOCK = new ReentrantLock();
    public static Map<String, ApiUriModel> getAllApiUriModelCache() {
        Map<String, ApiUriModel> map = (Map<String, ApiUriModel>) getLocalMemoryCache().get(API_URI_MODEL);
        if (null != map) {
            return map;
        }
        // Double-checked load: the second read inside the lock lets a thread that waited on
        // another thread's load reuse that result instead of querying again. The lock is static,
        // so loads for different accounts also wait on each other.
        R_LOCK.lock();
        try {
            map = (Map<String, ApiUriModel>) getLocalMemoryCache().get(API_URI_MODEL);
            if (null == map) {
                map = new ConcurrentHashMap(16);
                try (DataSet dataSet = DB.queryDataSet(LocalCacheUtil.class.getName() + ".getAllApiUriModelCache", DBRoute.base,
                        "select fid, furlformat from t_open_apiservice")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // ConcurrentHashMap rejects null keys and values, so a row with a null fid
                        // throws here. Rows with duplicate fids keep the last one read.
                        map.put(row.getString("fid"), new ApiUriModel(row.getString("furlformat")));
                    }
                    // The map is cached only after every row is read. If the query throws, nothing
                    // is cached and the next call tries again.
                    getLocalMemoryCache().put(API_URI_MODEL, map);
                }
            }
        } finally {
            R_LOCK.unlock();
        }
        return map;
    }
    public static void removeApiModelCache(String url) {
        // Both cache types are keyed by URL, so one url evicts both the API model and the filter
        // model.
        LocalCacheUtil.removeCacheByKey(ApiModel.class, url);
        LocalCacheUtil.removeCacheByKey("kd.bos.openapi.base.model.ApiFilterModel", url);
    }
}
