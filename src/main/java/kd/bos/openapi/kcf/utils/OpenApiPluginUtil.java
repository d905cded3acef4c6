/*
 * Reads plugin-type common configuration for one data center and returns the requested key's value
 * together with the plugin app id in one map.
 */
package kd.bos.openapi.kcf.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.openapi.base.util.CommonConfigUtil;

/**
 * API插件配置（OpenAPI插件类型的通用配置）
 */
public class OpenApiPluginUtil {

    /** 全局认证插件类名 */
    public static final String AUTH_PLUGIN_KEY = "api_global_authplugin";

    /** 插件所在应用 */
    public static final String PLUGIN_APPID_KEY = "api_global_pluginappid";

    /**
     * 取数据中心的插件类名（配置项key）及插件所在应用（api_global_pluginappid），未配置的值为空
     */
    public static Map<String, String> getAuthPluginClass(String key, String accountId) {
        // Capacity 2 matches the two puts below.
        Map<String, String> result = new HashMap<>(2);
        // The caller's key becomes the map key. If key equals PLUGIN_APPID_KEY, the second put
        // overwrites it with the same lookup, leaving one entry.
        result.put(key, CommonConfigUtil.getValue(CommonConfigUtil.COMMON_CONFIG_TYPE_PLUGIN, key, accountId));
        result.put(PLUGIN_APPID_KEY,
                CommonConfigUtil.getValue(CommonConfigUtil.COMMON_CONFIG_TYPE_PLUGIN, PLUGIN_APPID_KEY, accountId));
        return result;
    }
}
