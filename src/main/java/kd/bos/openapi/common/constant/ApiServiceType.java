/*
 * Service kinds of an interface, each identified by an integer code; every kind reports the same
 * entity name.
 */
package kd.bos.openapi.common.constant;

import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 接口服务类型（openapi_apilist.apiservicetype 存编码）
 */
public enum ApiServiceType {
    OPERATION(0),
    AI(1),
    CUSTOM(2),
    CUSTSERVLET(3),
    SCRIPT(4);

    /**
     * 各类接口都定义在 API 列表实体中
     */
    private static final String API_ENTITY = "openapi_apilist";

    private final int code;

    ApiServiceType(int code) {
        this.code = code;
    }

    public String getEntityName() {
        return API_ENTITY;
    }

    public static ApiServiceType get(int code) {
        for (ApiServiceType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // An unknown code is a 400. Through the %s placeholder, OpenApiException formats code 9 as
        // "Invalid apiservicetype: 9.".
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "Invalid apiservicetype: %s.", code);
    }
}
