/*
 * Gives out one shared instance for each service interface. The first call looks up the provider
 * with ServiceLoader and caches it, and later calls return the cached object.
 */
package kd.bos.openapi.common.spi;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 按 ServiceLoader 查找服务实现，找到后缓存
 */
public class OpenApiDataServiceFactory {

    /**
     * One entry per service interface for the life of the process; a provider added after the
     * first lookup is never picked up.
     */
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>(4);

    private OpenApiDataServiceFactory() {
    }

    public static OpenApiDataService getOpenApiDataService() {
        return getService(OpenApiDataService.class);
    }

    public static OpenApiBillService getOpenApiBillService() {
        return getService(OpenApiBillService.class);
    }

    public static OpenApiAsyncDataService getOpenApiAsyncDataService() {
        return getService(OpenApiAsyncDataService.class);
    }

    private static <T> T getService(Class<T> serviceClass) {
        // Only the first provider ServiceLoader finds is used. If none is found, the
        // OpenApiException leaves computeIfAbsent without storing anything, so the next call
        // searches again.
        return serviceClass.cast(SERVICES.computeIfAbsent(serviceClass, cls -> ServiceLoader.load(cls).findFirst()
                .orElseThrow(() -> new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                        "No implementation of %s found.", cls.getName()))));
    }
}
