/*
 * Reads and writes key/value settings in t_openapi_common, grouped by an integer type, on the
 * basedata route. setValue replaces any existing rows for a type and key with one fresh enabled
 * row inside its own new transaction, and evicts that key from the type's cache. getValue(int,
 * String) queries enabled rows with the thread's current request context and decodes encrypted
 * values. The account-aware overloads install a request context for the given account, and
 * getValueWithLocalCache first checks a cache whose type name is the prefix plus the type number.
 */
package kd.bos.openapi.base.util;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CacheUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * API配置相关功能
 */
public class CommonConfigUtil {
    private static final Log log = LogFactory.getLog(CommonConfigUtil.class);

    /**
     * OpenAPI单元测试类型
     */
    public static final int OPENAPI_UNITTEST_TYPE = 6;

    /**
     * OpenAPI插件配置类型
     */
    public static final int COMMON_CONFIG_TYPE_PLUGIN = 7;
    /**
     * Cache type names are this prefix plus the config type, so type 7 uses
     * "COMMON_CONFIG_TYPE_7". setValue and getValueWithLocalCache must build the name the same
     * way.
     */
    private static final String CACHE_TYPE_COMMON_CONFIG_PREFIX = "COMMON_CONFIG_TYPE_";

    /**
     * 保存配置值
     */
    public static void setValue(int type, String key, String value) {
        // Captured once up front and used for the cache eviction after the delete.
        String accountId = RequestContext.get().getAccountId();
        if (StringUtil.isEmpty(key)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The value is null.");
        }
        // TX.requiresNew opens a transaction separate from any the caller has open. Its scope ends
        // when the handle closes at the end of this block.
        try (TXHandle handle = TX.requiresNew()) {
            final String queryApiDSSql = "SELECT fid,fcomkey, fcomvalue, fdesc FROM t_openapi_common where ftype=? and fcomkey=? ";
            // True only if some matching row has a non-zero fid. With no rows it stays false, and
            // only the insert below runs.
            boolean data_exists = DB.query(DBRoute.basedata,
                    queryApiDSSql,
                    new SqlParameter[] {
                            new SqlParameter(":ftype", java.sql.Types.INTEGER, type),
                            new SqlParameter(":fcomkey", java.sql.Types.VARCHAR, key)
                    }, (ResultSet rs) -> {
                        boolean result = false;
                        while (rs.next()) {
                            long temp = rs.getLong("fid");
                            if (0 != temp) {
                                result = true;
                            }
                        }
                        return result;
                    });
            if (data_exists) {
                // The value is replaced by delete-then-insert. Every row with this type and key is
                // removed, so duplicates collapse into the single new row, which gets a newly
                // generated id.
                String updateSql = "DELETE from t_openapi_common where ftype=? and fcomkey=? ";
                SqlParameter[] params = new SqlParameter[] {
                        new SqlParameter(":ftype", java.sql.Types.INTEGER, type),
                        new SqlParameter(":fcomkey", java.sql.Types.VARCHAR, key)
                };
                DB.execute(DBRoute.basedata, updateSql, params);

                String cacheType = CACHE_TYPE_COMMON_CONFIG_PREFIX + type;
                // The cache is evicted only when a row existed; a first-time write leaves the
                // cache untouched.
                CacheUtil.removeCacheByKey(cacheType, key, accountId);

            }

            // fenable is fixed to '1', so the new row matches the getValue queries, which filter
            // on fenable='1'. The value is stored exactly as passed in.
            final String insertSql = "INSERT INTO t_openapi_common(fid,fcomkey,fcomvalue,ftype,fenable,fmodifytime) VALUES(?,?,?,?,'1',?) ";
            SqlParameter fid = new SqlParameter(":fid", java.sql.Types.BIGINT, DB.genLongId("t_openapi_common"));
            SqlParameter keySql = new SqlParameter(":fcomkey", java.sql.Types.VARCHAR, key);
            SqlParameter valueSql = new SqlParameter(":fcomvalue", java.sql.Types.VARCHAR, value);
            SqlParameter typeSql = new SqlParameter(":ftype", java.sql.Types.INTEGER, type);
            SqlParameter modifyTime = new SqlParameter(":fmodifytime", java.sql.Types.TIMESTAMP, new Timestamp((new Date()).getTime()));
            SqlParameter[] params = new SqlParameter[] {
                    fid, keySql, valueSql, typeSql, modifyTime
            };
            DB.execute(DBRoute.basedata, insertSql, params);
        }
    }

    /**
     * 获取配置值
     */
    public static String getValue(int type, String key) {
        // Runs with whatever request context the current thread has; no cache is consulted.
        final String sql = "SELECT fcomkey, fcomvalue, fdesc FROM t_openapi_common where ftype=? and fcomkey=? and fenable='1' ";
        Map<String, String> map = DB.query(DBRoute.basedata, sql, new SqlParameter[] {
                        new SqlParameter(":ftype", Types.INTEGER, type),
                        new SqlParameter(":fcomkey", Types.VARCHAR, key)
                },
                (ResultSet rs) -> {
                    Map<String, String> result = new HashMap<String, String>(3);
                    while (rs.next()) {
                        String value = rs.getString("fcomvalue");
                        //compatibility,if not encoding will return this code
                        if (EncrypterFactory.getEncrypter().isEncrypted(value)) {
                            value = EncrypterFactory.getEncrypter().decode(value);
                        }
                        result.put(rs.getString("fcomkey"), value);
                    }
                    return result;
                }
        );

        // Returns "" when no enabled row matches. If several rows share the key, the last one read
        // wins because they map to the same entry.
        if (map != null && map.size() > 0) {
            return map.get(key);
        }
        return "";
    }

    /**
     * Instance method that fills in the current request's account and delegates to the static
     * overload.
     */
    public String getValueWithLocalCache(int type, String key) {
        return getValueWithLocalCache(type, key, RequestContext.get().getAccountId());
    }

    /**
     * 获取配置值
     */
    public static String getValueWithLocalCache(int type, String key, String accountId) {
        String cacheType = CACHE_TYPE_COMMON_CONFIG_PREFIX + type;
        // On a cache miss the value is read from the database for the given account. The result is
        // returned but not written back to the cache here.
        Object cacheObj = CacheUtil.getCacheByKey(cacheType, key, accountId);
        if (cacheObj == null) {
            cacheObj = getValue(type, key, accountId);
        }
        // Throws when the cache misses and the database finds no enabled row, because getValue
        // then returns null. A lookup that fails with an exception returns "" instead and does not
        // throw.
        if (cacheObj == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "There is not data in openapi common config.");
        }

        if (cacheObj instanceof String) {
            return (String) cacheObj;
        }
        return cacheObj.toString();
    }

    public static String getValue(int type, String key, String accountId) {

        String valueString = "";

        Account account = AccountUtils.getAccountById(accountId);
        // The account's tenant and account ids build a request context that is installed on the
        // thread for the query and released by try-with-resources.
        RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable closeable = rc.setupThreadRequestContext()) {
            final String sql = "SELECT fcomkey, fcomvalue, fdesc FROM t_openapi_common where ftype=? and fcomkey=? and fenable='1' ";
            valueString = DB.query(DBRoute.basedata, sql,
                    new SqlParameter[] {
                            new SqlParameter(":ftype", Types.INTEGER, type),
                            new SqlParameter(":fcomkey", Types.VARCHAR, key)
                    },
                    (ResultSet rs) -> {
                        // Returns the first matching row's value as stored, without decoding, or
                        // null when there is no row.
                        while (rs.next()) {
                            return rs.getString("fcomvalue");
                        }

                        return null;
                    }
            );
        } catch (Exception e) {
            // Any failure, including one while resolving the account, is logged, and the method
            // then returns its initial "".
            log.error("CommonConfigUtil.getValue error:" + e.getMessage(), e);
        }

        return valueString;
    }
}
