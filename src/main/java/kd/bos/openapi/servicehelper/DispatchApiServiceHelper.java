/*
 * Thin pass-through to DispatchServiceHelper.invokeBizService for calling a method of a named
 * service.
 */
package kd.bos.openapi.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用平台按名称发布的API服务
 */
public class DispatchApiServiceHelper {

    /**
     * 调用应用appId下的服务（不指定云）
     */
    public static Object invokeApiService(String appId, String serviceName, String methodName, Object... args) {
        // The varargs array is handed on as the same array, not wrapped again.
        return invokeApiService(null, appId, serviceName, methodName, args);
    }

    /**
     * Arguments are forwarded unchanged. cloudId may be null, as the shorter overload passes.
     */
    public static Object invokeApiService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }
}
