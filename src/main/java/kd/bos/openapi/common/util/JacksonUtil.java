/*
 * Reads and writes JSON with Jackson and reports failures as OpenApiException.
 */
package kd.bos.openapi.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * Jackson 读写 JSON，忽略未知属性
 */
public class JacksonUtil {

    /**
     * One shared mapper, set up once when the class loads; extra JSON properties are ignored
     * instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtil() {
    }

    public static <T> T readValue(String json, Class<T> clazz) {
        // Only null or "" short-circuit to null; text that is only whitespace still goes to
        // Jackson.
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            // The message holds the target class and Jackson's message without the location, and
            // the code is Data_Invalid.
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "Invalid json for " + clazz.getName() + ": " + e.getOriginalMessage());
        }
    }

    public static String writeValueAsString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Serialization failures also use Data_Invalid, with the cause kept.
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "Cannot write json: " + e.getOriginalMessage());
        }
    }
}
