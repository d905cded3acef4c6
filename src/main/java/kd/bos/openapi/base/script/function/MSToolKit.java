/*
 * Lets scripts call a microservice by app, service and method name, forwarding the arguments to
 * DispatchApiServiceHelper.
 */
package kd.bos.openapi.base.script.function;

import kd.bos.isc.util.script.core.Identifier;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * 脚本中调用微服务：MSToolKit.invoke(appId, serviceName, methodName, args...)
 */
public class MSToolKit implements Identifier {

    @Override
    public String name() {
        return "MSToolKit";
    }

    public Object invoke(String appId, String serviceName, String methodName, Object... args) {
        return DispatchApiServiceHelper.invokeApiService(appId, serviceName, methodName, args);
    }
}
