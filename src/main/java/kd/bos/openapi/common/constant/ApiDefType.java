/*
 * Interface definition kinds, each with its stored code.
 */
package kd.bos.openapi.common.constant;

/**
 * 接口定义类型（openapi_apilist.apideftype）
 */
public enum ApiDefType {
    REST("0"),
    WEBSERVICE("1");

    private final String code;

    ApiDefType(String code) {
        this.code = code;
    }

    /**
     * 按编码或名称取类型，未设置时为 REST
     */
    public static ApiDefType getApiDefType(String code) {
        for (ApiDefType type : values()) {
            // "1" or "webservice" both give WEBSERVICE; null or unknown input falls back to REST.
            if (type.code.equals(code) || type.name().equalsIgnoreCase(code)) {
                return type;
            }
        }
        return REST;
    }
}
