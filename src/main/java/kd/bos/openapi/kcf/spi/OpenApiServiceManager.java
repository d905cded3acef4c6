/*
 * Static access point for OpenAPI services: the gate service is fetched from ApiSecurityFactory on
 * every call, while the auth service is one shared instance.
 */
package kd.bos.openapi.kcf.spi;

import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.security.ApiGateService;

/**
 * OpenAPI服务的获取入口
 */
public class OpenApiServiceManager {

    /**
     * Created once when the class loads, so every caller gets this same object.
     */
    private static final OpenApiAuthService OPEN_API_AUTH_SERVICE = new OpenApiAuthService();

    public static ApiGateService getApiGateService() {
        return ApiSecurityFactory.getApiGateService();
    }

    public static OpenApiAuthService getOpenApiAuthService() {
        return OPEN_API_AUTH_SERVICE;
    }
}
