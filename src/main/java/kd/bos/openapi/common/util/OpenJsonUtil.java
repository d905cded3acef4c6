/*
 * Writes any object as a JSON string using fastjson's default settings.
 */
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

public class OpenJsonUtil {

    private OpenJsonUtil() {
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }
}
