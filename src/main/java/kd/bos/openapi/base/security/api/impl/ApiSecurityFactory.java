/*
 * Holds the security services as static singletons. Sign, encrypt and gate services are
 * constructed directly. ThirdAclService and AccessTokenService are found through
 * java.util.ServiceLoader on first use, and ApiSecurityService is found when the class is loaded.
 * Token services are discovered together and kept in a map keyed by version. Getters create their
 * instance on the first call and reuse it afterwards. The per-tenant security log switch used by
 * the other security classes is also exposed here.
 */
package kd.bos.openapi.base.security.api.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.encrypt.EncryptService;
import kd.bos.openapi.base.security.encrypt.impl.EncryptServiceImpl;
import kd.bos.openapi.base.security.gate.impl.ApiGateServiceImpl;
import kd.bos.openapi.base.security.sign.SignService;
import kd.bos.openapi.base.security.sign.impl.SignServiceImpl;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.security.ApiGateService;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.acl.ThirdAclService;
import kd.bos.openapi.security.oauth.token.ApiTokenService;
import kd.bos.service.authorize.token.AccessTokenService;

public class ApiSecurityFactory {

    private static Log log = LogFactory.getLog(ApiSecurityFactory.class);

    private volatile static SignService signService;

    private volatile static EncryptService encryptService;

    private volatile static ThirdAclService thirdAclService;

    private volatile static ApiGateService apiGateService;

    private volatile static AccessTokenService accessTokenService;

    private volatile static Map<String, ApiTokenService> apiTokenServiceMap;

    /**
     * Reads the setting for the tenant of the current RequestContext on each call, so a request
     * context must be present.
     */
    public static boolean isSecurityLogOpen() {
        return McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId());
    }

    /**
     * Set once in the static block below; if no provider is found, loadService throws and the
     * class fails to initialize.
     */
    private static ApiSecurityService apiSecurityService;

    static {
        apiSecurityService = (ApiSecurityService)loadService(ApiSecurityService.class);
    }


    /**
     * The first call creates the instance, and later calls return the stored one.
     */
    public static SignService getSignService() {
        if (signService == null) {
            signService = new SignServiceImpl();
        }
        return signService;
    }

    public static EncryptService getEncryptService() {
        if (encryptService == null) {
            encryptService = new EncryptServiceImpl();
        }
        return encryptService;
    }

    public static ThirdAclService getThirdAclService() {
        if (thirdAclService == null) {
            thirdAclService = (ThirdAclService)loadService(ThirdAclService.class);
        }
        return thirdAclService;
    }

    /**
     * Returns the first provider ServiceLoader finds for clazz and ignores any others; with no
     * provider it throws HTTP_INTERNAL_ERROR. Callers cast the result.
     */
    private static Object loadService(Class<?> clazz) {
        ServiceLoader<?> loadedService = ServiceLoader.load(clazz);
        Iterator<?> serviceIterator = loadedService.iterator();
        try {
            if (serviceIterator.hasNext()) {
                return serviceIterator.next();
            } else {
                throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                        "Cannot found ServiceImpl:" + clazz.getCanonicalName());
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    public static ApiSecurityService getApiSecurityService() {
        if (apiSecurityService == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                    "An error occurred while getting the apiSecurityService.");
        }
        return apiSecurityService;
    }

    public static ApiGateService getApiGateService() {
        if (apiGateService == null) {
            apiGateService = new ApiGateServiceImpl();
        }

        return apiGateService;
    }

    public static AccessTokenService getAccessTokenService() {
        if (accessTokenService == null) {
            accessTokenService = (AccessTokenService)loadService(AccessTokenService.class);
        }
        return accessTokenService;
    }

    /**
     * The whole method is synchronized, so the map is built once from every ApiTokenService
     * provider keyed by getVersion(). A later provider with the same version replaces an earlier
     * one.
     */
    public static synchronized ApiTokenService getApiTokenService(String version) {
        ApiTokenService tokenService = null;
        if (apiTokenServiceMap == null) {
            // The map is assigned before it is filled, which is only visible to other callers
            // through this synchronized method.
            apiTokenServiceMap = new ConcurrentHashMap<String, ApiTokenService>(2);

            ServiceLoader<?> loadedService = ServiceLoader.load(ApiTokenService.class);
            Iterator<?> serviceIterator = loadedService.iterator();
            try {
                while (serviceIterator.hasNext()) {
                    tokenService = (ApiTokenService)serviceIterator.next();
                    apiTokenServiceMap.put(tokenService.getVersion(), tokenService);
                }
            } catch (Throwable e) {
                // 加载失败时下次调用重新加载
                apiTokenServiceMap = null;
                String msg = "An error occurred while creating the ApiTokenService:" + e.getMessage();
                throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, msg, new Object[]{e});
            }

        }

        // For example, with providers for versions "1.0" and "2.0", a request for "3.0" finds
        // nothing and throws.
        tokenService = apiTokenServiceMap.get(version);
        if (tokenService == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                    "Cannot found ServiceImpl:" + ApiTokenService.class.getCanonicalName());
        }
        return tokenService;
    }

}
