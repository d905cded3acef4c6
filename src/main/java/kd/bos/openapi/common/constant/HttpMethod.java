/*
 * Request methods; lookup accepts either the ordinal as text or the name.
 */
package kd.bos.openapi.common.constant;

/**
 * 请求方式，存储编码为序号（0 GET，1 POST）
 */
public enum HttpMethod {
    GET,
    POST;

    /**
     * 按序号或名称取请求方式，无匹配时为 null
     */
    public static HttpMethod fromCode(String code) {
        for (HttpMethod method : values()) {
            // "1" or "post" give POST, while "2" or null give null, so callers check the result.
            if (String.valueOf(method.ordinal()).equals(code) || method.name().equalsIgnoreCase(code)) {
                return method;
            }
        }
        return null;
    }
}
