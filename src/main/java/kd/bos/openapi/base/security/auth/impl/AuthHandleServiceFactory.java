/*
 * Maps an authentication type code to a new check service or response-handling service, and builds
 * the certificate service. Each call creates a fresh instance and nothing is cached. An
 * unsupported code always ends in an OpenApiException, never a null return.
 */
package kd.bos.openapi.base.security.auth.impl;

import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.security.auth.ResultHandleService;
import kd.bos.openapi.base.security.cert.CertService;
import kd.bos.openapi.base.security.cert.impl.CertServiceImpl;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.service.authorize.model.AuthTypeEnum;

public class AuthHandleServiceFactory {
    /**
     * The code is first validated against AuthTypeEnum and then matched exactly, case included,
     * against the StrategyTypeCodeEnum constants. A code that AuthTypeEnum accepts but no case
     * lists falls to default and is rejected with HTTP_INTERNAL_ERROR.
     */
    public static AuthCheckService getInstance(String authType) {
        // 校验类型是否正确
        if (AuthTypeEnum.getAuthEnum(authType) == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    "only support one of accessToken, digest,jwt,basicAuth, signAuth");
        }

        AuthCheckService authCheckService = null;
        switch (authType) {
            case StrategyTypeCodeEnum.ACCESS_TOKEN_CODE:
                authCheckService = new AccessTokenAuthCheckServiceImpl();
                break;
            case StrategyTypeCodeEnum.DIGEST_AUTH_CODE:
                authCheckService = new DigestAuthCheckServiceImpl();
                break;
            case StrategyTypeCodeEnum.JWT_AUTH_CODE:
                authCheckService = new JwtAuthCheckServiceImpl();
                break;
            case StrategyTypeCodeEnum.BASIC_AUTH_CODE:
                authCheckService = new BasicAuthCheckServiceImpl();
                break;
            case StrategyTypeCodeEnum.SIGN_AUTH_CODE:
                authCheckService = new SignAuthCheckServiceImpl();
                break;
            default:
                break;
        }

        if (authCheckService == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                    "only support one of digest,jwt,basicAuth, signAuth");
        }
        return authCheckService;
    }

    /**
     * Only the sign, digest and auth-extension codes are accepted. The pre-check ignores case
     * while the switch does not, so a code differing only in case passes the pre-check. It then
     * reaches default and is rejected by the null check with the same Data_Invalid error.
     */
    public static ResultHandleService getResultHandleServiceInstance(String auth) {
        if (StringUtil.isEmpty(auth) || (!StrategyTypeCodeEnum.SIGN_AUTH_CODE.equalsIgnoreCase(auth)
                && !StrategyTypeCodeEnum.DIGEST_AUTH_CODE.equalsIgnoreCase(auth) && !StrategyTypeCodeEnum.API_AUTH_EXT_CODE.equalsIgnoreCase(auth))) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "only support one of digest,signAuth, authExt");
        }
        ResultHandleService resultHandleService = null;

        switch (auth) {
            case StrategyTypeCodeEnum.DIGEST_AUTH_CODE:
                resultHandleService = new DigestResultHandleServiceImpl();
                break;
            case StrategyTypeCodeEnum.SIGN_AUTH_CODE:
                resultHandleService = new SignResultHandleServiceImpl();
                break;
            case StrategyTypeCodeEnum.API_AUTH_EXT_CODE:
                resultHandleService = new AuthExtendResultHandleServiceImpl();
                break;
            default:
                break;
        }
        if (resultHandleService == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "only support one of digest,signAuth, authExt");
        }
        return resultHandleService;
    }

    /**
     * Returns a new CertServiceImpl on every call.
     */
    public static CertService getCertServiceInstance() {
        return new CertServiceImpl();
    }
}
