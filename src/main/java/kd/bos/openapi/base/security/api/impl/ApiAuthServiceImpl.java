/*
 * Authenticates open-API calls and checks caller IPs against per-app white lists. auth picks a
 * checker from AuthHandleServiceFactory by the request's auth type and runs it. Any exception
 * becomes a failed AuthResult that carries the request trace id. When ApiSecurityFactory reports
 * the tenant's security log switch as on, the request parameters and the result are logged.
 * generateJWTToken reuses the JWT checker. checkIP validates its input, resolves the third-party
 * app from its number and account, and loads the app's cached IP settings. It then matches the
 * client address against the IPv4 or IPv6 white list.
 */
package kd.bos.openapi.base.security.api.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.acl.IplimitManager;
import kd.bos.openapi.base.model.IpinfoModel;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.security.auth.impl.AuthHandleServiceFactory;
import kd.bos.openapi.base.security.auth.impl.JwtAuthCheckServiceImpl;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.IpTypeEnum;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.JwtInfo;

public class ApiAuthServiceImpl implements ApiAuthService {

    private static final Log log = LogFactory.getLog(ApiAuthServiceImpl.class);

    @Override
    public AuthResult auth(AuthInfo authInfo) {
        // The catch below assigns a failed result on any exception, so a thrown error never leaves
        // this variable unset.
        AuthResult authResult = null;
        try {
            // The switch is read for the current tenant on every call, so it is checked again
            // after authentication rather than reused.
            if (ApiSecurityFactory.isSecurityLogOpen()) {
                log.info("--------ApiAuthServiceImpl traceId:" + RequestContext.get().getTraceId());
                logInfo(authInfo);
            }
            // An exception from looking up or running the checker is caught below, so callers get
            // a failed result instead of an exception.
            AuthCheckService authCheckService = AuthHandleServiceFactory.getInstance(authInfo.getAuthType());
            authResult = authCheckService.doAuthCheck(authInfo);
        } catch (Exception e) {
            // The trace id is put into the returned message so that a failed call can be matched
            // to this error log entry.
            String msg = "traceId:" + RequestContext.get().getTraceId() + " auth error:" + e.getMessage();
            log.error(msg, e);
            authResult = AuthResult.fail(msg);
        }
        if (ApiSecurityFactory.isSecurityLogOpen()) {
            log.info("--------ApiAuthServiceImpl traceId:" + RequestContext.get().getTraceId() + " auth result:"
                    + JSON.toJSONString(authResult));
        }
        // Failures are logged at warn level whether or not the security log switch is on.
        if (!authResult.isStatus()) {
            log.warn("--------ApiAuthServiceImpl traceId:" + RequestContext.get().getTraceId()
                    + " auth result failed, message:" + authResult.getMessage());
        }
        return authResult;
    }

    /**
     * Runs only when security logging is on; a null authInfo logs nothing, and signInfo is
     * serialized to JSON before it is appended.
     */
    private void logInfo(AuthInfo authInfo) {
        if (authInfo == null) {
            return;
        }
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("--------params:");
        logBuilder.append(" accountId:").append(authInfo.getAccountId());
        logBuilder.append(" tenantId:").append(authInfo.getTenantId());
        logBuilder.append(" authType:").append(authInfo.getAuthType());
        logBuilder.append(" thirdAppNumber:").append(authInfo.getThirdAppNumber());
        logBuilder.append(" thirdAppId:").append(authInfo.getThirdId());
        logBuilder.append(" signInfo:").append(OpenJsonUtil.toJson(authInfo.getSignInfo()));
        log.info(logBuilder.toString());
    }

    @Override
    public <T> String generateJWTToken(JwtInfo<T> jwtInfo) {

        // Only JwtAuthCheckServiceImpl can generate tokens, so if the factory returns any other
        // implementation for the JWT type id, an HTTP_INTERNAL_ERROR exception is raised.
        AuthCheckService authCheckService = AuthHandleServiceFactory.getInstance(AuthTypeEnum.AUTH_JWT.getId());
        if (authCheckService instanceof JwtAuthCheckServiceImpl) {
            JwtAuthCheckServiceImpl jwtAuthCheckService = (JwtAuthCheckServiceImpl)authCheckService;

            return jwtAuthCheckService.generateJWTToken(jwtInfo);

        } else {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                    "the authCheckService is not jwtAuthService.");
        }
    }

    @Override
    public ApiCommonResult checkIP(ApiIpInfo apiIpInfo) {
    	// Bad or missing input produces a failed result rather than an exception, whereas an IP
    	// outside the white list throws at the end.
    	if (apiIpInfo == null) {
    		return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(), ResManager.loadKDString("非法参数", "ApiAuthServiceImpl_0", ResSystemType.BASE.getType()));
    	}
        final String ip = apiIpInfo.getIp();
        // The loopback addresses pass before the empty checks and the app lookup, so local calls
        // need neither thirdAppNumber nor accountId.
        if (IPWhiteListUtil.LOCAL_IP_127.equals(ip) || IPWhiteListUtil.LOCAL_IP.equals(ip)) {
        	return ApiCommonResult.getSuccessResult("0", ResManager.loadKDString("本地开发直接返回", "ApiAuthServiceImpl_1", ResSystemType.BASE.getType()));
        }
        if (StringUtil.isEmpty(ip)) {
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
            		String.format(ResManager.loadKDString("%s 参数为空", "ApiAuthServiceImpl_2", ResSystemType.BASE.getType()), "IP"));
        }
        if (StringUtil.isEmpty(apiIpInfo.getThirdAppNumber())) {
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
            		String.format(ResManager.loadKDString("%s 参数为空", "ApiAuthServiceImpl_2", ResSystemType.BASE.getType()), "thirdAppNumber"));
        }
        if (StringUtil.isEmpty(apiIpInfo.getAccountId())) {
            return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
            		String.format(ResManager.loadKDString("%s 参数为空", "ApiAuthServiceImpl_2", ResSystemType.BASE.getType()), "accountId"));
        }
        // A null or zero id means no app with this number exists in the account, and control falls
        // through to the failed result at the end.
        Long thirdId = ApilAclManager.getThirdIdByNum(apiIpInfo.getThirdAppNumber(), apiIpInfo.getAccountId());
        if (thirdId != null && thirdId != 0L) {
            //1. 从缓存中获取IPinfo
            IpinfoModel model = IplimitManager.getIpInfoModelFromCacheByAccountId(thirdId.toString(), apiIpInfo.getAccountId());
          //不限制IP，直接返回ok
            if(model.isNoLimitAccess()) {
            	// The app is configured without IP restriction, so any address is accepted.
            	return ApiCommonResult.getSuccessResult("0", "OK");
            }
            boolean result = false;
            //2. 校验ip白名单是否包含当前ip
            IpTypeEnum ipType = IPWhiteListUtil.getIpType(ip);
            // The type is taken from the raw string, which may be a comma-separated chain;
            // anything that is neither IPv4 nor IPv6 throws HTTP_FORBIDDEN instead of returning a
            // failed result.
            if (IpTypeEnum.IPV4 == ipType) {
                result = checkClientIpValid(model, ip);
            } else if (IpTypeEnum.IPV6 == ipType) {
                result = checkClientIpv6Valid(model, ip);
            } else {
                throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "invalid ipType for ip:"+ip);
            }
            if (!result) {
                // replaceAll treats LOCAL_IP_127 as a regular expression, and every occurrence of
                // it is removed from the address shown in the message.
                String ipNote = ip;
                if (ip.contains(IPWhiteListUtil.LOCAL_IP_127)) {
                    ipNote = ip.replaceAll(IPWhiteListUtil.LOCAL_IP_127, "");
                }
                throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, String.format("Client's IP: %s is not in white IP list", ipNote));
            }
            return ApiCommonResult.getSuccessResult("0", "OK");
        }
        return ApiCommonResult.getFailResult(ApiErrorCode.Data_Invalid.getStatusCode(),
        		String.format(ResManager.loadKDString("根据第三方应用编码：%1$s 和数据中心：%2$s 找不到第三方应用，请检查。", "ApiAuthServiceImpl_3", ResSystemType.BASE.getType()), apiIpInfo.getThirdAppNumber(), apiIpInfo.getAccountId()));
    }

    /**
     * Splits a chain such as "a, b, c", skips empty and loopback entries, and checks only the
     * first remaining one, here "a", against the IPv4 map list. It returns false when every entry
     * is empty or loopback.
     */
    private boolean checkClientIpValid(IpinfoModel model, String ip) {
        boolean result = false;
        String[] ips = ip.split(",");
        if (ips != null && ips.length > 0) {
            for (String ipstr : ips) {
                // 只校验第一个真实ip（客户端地址），代理地址不参与
                if (!StringUtil.isEmpty(ipstr) && !IPWhiteListUtil.LOCAL_IP_127.equals(ipstr.trim())) {
                    return IPWhiteListUtil.checkIp(ipstr.trim(),model.getMapList());
                }
            }
        }
        return result;
    }

    /**
     * Unlike the IPv4 check, only the first entry is considered; if it is empty or loopback the
     * result is false, with no fallback to later entries.
     */
    private boolean checkClientIpv6Valid(IpinfoModel model, String ip) {
        boolean result = false;
        String[] ips = ip.split(",");
        if (ips != null && ips.length > 0) {
            String ipStr = ips[0];
            if (StringUtil.isNotEmpty(ipStr) && !IPWhiteListUtil.LOCAL_IP_127.equals(ipStr.trim())) {
                result = IPWhiteListUtil.checkIpv6(ipStr.trim(), model.getMapIPv6WhiteList());
            }
        }
        return result;
    }
}
