/*
 * Looks up custom API classes by name and creates instances through TypesContainer. Any failure is
 * rethrown as an OpenApiException with code HTTP_NOT_ACCEPTABLE, so callers handle only one
 * exception type. Callers can resolve a Class first and pass it to the Class overload, or create
 * an instance straight from the name.
 */
package kd.bos.openapi.base.custom.cache;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class CustomApiCacheUtil {

    public static Class<?> getOrRegister(String className) {
        try {
            return TypesContainer.getOrRegister(className);
        } catch (Exception e) {
            // When the cause is a ClassNotFoundException, the localized message is used, filled
            // with this instance's id and the original message. Any other failure keeps only the
            // original message.
            if( e.getCause() instanceof ClassNotFoundException) {
                throw new OpenApiException(e,
                        ApiErrorCode.HTTP_NOT_ACCEPTABLE,
                        String.format(ResManager.loadKDString("InstanceId : %1$s, 找不到Java类（请确认是否存在）: %2$s", "CustomApiCacheUtil_0", "bos-open-base",new Object[0]),
                                Instance.getInstanceId(),
                                e.getMessage()));
            } else {
                throw new OpenApiException(e,
                        ApiErrorCode.HTTP_NOT_ACCEPTABLE,
                        e.getMessage());
            }
        }
    }

    /**
     * Creates an instance of an already-resolved class. Unlike getOrRegister, it gives no special
     * message for a missing class.
     */
    public static Object getOrRegisterSingletonInstance(Class<?> cls) {
        try {
            return TypesContainer.createInstance(cls);
        } catch (Exception e) {
            throw new OpenApiException(e,
                    ApiErrorCode.HTTP_NOT_ACCEPTABLE,
                    e.getMessage());
        }
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        try {
            return TypesContainer.createInstance(className);
        } catch (Exception e) {
            throw new OpenApiException(e,
                    ApiErrorCode.HTTP_NOT_ACCEPTABLE,
                    e.getMessage());
        }
    }

}
