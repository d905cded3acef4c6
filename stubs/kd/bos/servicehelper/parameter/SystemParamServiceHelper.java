// Stand-in for the host platform: application parameters; hands on to an in-memory map by application id.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    /** Sets one parameter of an application, as the host's administrator would. */
    public static void putAppParameter(String appId, String key, Object value) {
        PARAMS.computeIfAbsent(appId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** A copy of the application's parameters (empty when it has none). */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(PARAMS.getOrDefault(appParam.getAppId(), new HashMap<>()));
    }
}
