package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

/**
 * fastjson 转换
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * 解析 JSON 文本（对象、数组、数值、带引号的字符串等）
     */
    public static Object parseJson(String json) {
        return JSON.parse(json);
    }

    /**
     * Java 对象转为 JSON 结构（JSONObject、JSONArray 或简单值）
     */
    public static Object toJSON(Object value) {
        return JSON.toJSON(value);
    }
}
