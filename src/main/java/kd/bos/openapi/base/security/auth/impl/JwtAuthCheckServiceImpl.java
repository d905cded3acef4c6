/*
 * Verifies a JWT-based API request and reports the caller's claims and the third-party app it
 * belongs to, and issues tokens for apps that have JWT auth switched on. In doAuthCheck, a
 * common-auth request first resolves the app from its encoded access key and copies the app's id
 * and number into the JwtInfo before the token is verified. Any other request looks the app up
 * afterwards, by the app number and account already carried in the token info. Every failure in
 * doAuthCheck is returned as a failed AuthResult, while generateJWTToken throws OpenApiException
 * instead.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.security.model.BaseAuthInfoDto;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;

/**
 * 基于JWT的api鉴权信息实现类
 */
public class JwtAuthCheckServiceImpl implements AuthCheckService {

    private static final Log log = LogFactory.getLog(JwtAuthCheckServiceImpl.class);

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        // Both the AuthInfo and its JWT part are required; either one being null gives the same
        // empty-parameter failure.
        if (authInfo == null || authInfo.getJwtInfo() == null) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，参数为空", "JwtAuthCheckServiceImpl_0",
                ResSystemType.BASE.getType(), new Object[0]));
        }
        JwtInfo<Map> jwtInfo = authInfo.getJwtInfo();
        BaseAuthInfoDto basicCheckResult = null;
        if (authInfo.isCommonAuth()) {
            // Common auth identifies the app by its access key, so an empty key fails before any
            // lookup is made.
            if (StringUtil.isEmpty(authInfo.getAccessKey())) {
                return AuthResult.fail(ResManager.loadKDString("认证不通过，参数为空", "JwtAuthCheckServiceImpl_0",
                    ResSystemType.BASE.getType(), new Object[0]));
            }
            // 按加密后的accessKey查找第三方应用认证信息
            String signEncode = EncrypterFactory.getEncrypter().encode(authInfo.getAccessKey());
            basicCheckResult = ThirdAppSecurityUtil.getBaseAuthInfoBySign(authInfo.getAccountId(), signEncode);
            // When the app has an agent user, that user's id replaces the user on authInfo, so
            // later steps run as the agent.
            if (basicCheckResult.getAgentUserId() != null) {
                authInfo.setUser(basicCheckResult.getAgentUserId().toString());
            }
            // These are written into jwtInfo before versifyJWTToken runs, so token verification
            // sees the app resolved from the access key.
            jwtInfo.setThirdId(basicCheckResult.getThirdId());
            jwtInfo.setThirdAppNumber(basicCheckResult.getThirdNumber());
        }
        Map userMap = null;
        try {
            // Any exception from verification is logged with its message and mapped to a generic
            // failure, so the caller only sees the localized text.
            userMap = ApiSecurityFactory.getSignService().versifyJWTToken(jwtInfo);
        } catch (Exception e) {
            log.info("JWT failed:" + e.getMessage(), e);
            return AuthResult.fail(ResManager.loadKDString("认证不通过，认证失败", "JwtAuthCheckServiceImpl_1",
                ResSystemType.BASE.getType(), new Object[] {}));
        }
        // A null claims map counts as a failure even when verification threw nothing.
        if (userMap == null) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，用户信息为空", "JwtAuthCheckServiceImpl_1",
                ResSystemType.BASE.getType(), new Object[] {}));
        }
        // Status is set to true before the app checks below; a failing check returns a new failed
        // result, so this object is returned only on full success.
        AuthResult result = new AuthResult();
        result.setStatus(true);
        result.setUserInfo(userMap);
        // 设置第三方应用的ID与编码
        if (authInfo.isCommonAuth()) {
            // For common auth the app comes from the access-key lookup, and a missing third id
            // fails the request even though the token verified.
            if (basicCheckResult == null || basicCheckResult.getThirdId() == null) {
                return AuthResult.fail(ResManager.loadKDString("第三方应用ID为空", "JwtAuthCheckServiceImpl_2",
                    ResSystemType.BASE.getType(), new Object[0]));
            }
            result.setThirdAppNumber(basicCheckResult.getThirdNumber());
            result.setThirdId(basicCheckResult.getThirdId());
        } else {
            // Without common auth, the app is found from the thirdAppNumber and accountId carried
            // in the token info.
            Open3rdappsDto thirdApp = OpenApiServiceManager.getOpenApiAuthService().getThirdAppDtoByNum(
                authInfo.getJwtInfo().getThirdAppNumber(), authInfo.getJwtInfo().getAccountId());
            if (thirdApp == null || thirdApp.getFid() == null) {
                return AuthResult.fail(ResManager.loadKDString("第三方应用ID为空", "JwtAuthCheckServiceImpl_2",
                    ResSystemType.BASE.getType(), new Object[0]));
            }
            result.setThirdAppNumber(thirdApp.getNumber());
            result.setThirdId(thirdApp.getFid());
        }
        return result;
    }

    /**
     * Issues a token only for an existing app whose JWT auth flag is on. An unknown app number
     * throws Data_Invalid with that number in the message, and a disabled flag also throws
     * Data_Invalid.
     */
    public <T> String generateJWTToken(final JwtInfo<T> jwtInfo) {
        Open3rdappsDto thirdApp = OpenApiServiceManager.getOpenApiAuthService().getThirdAppDtoByNum(jwtInfo.getThirdAppNumber(),
            jwtInfo.getAccountId());
        if (thirdApp == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The thirdApp is invalid:" + jwtInfo.getThirdAppNumber());
        }
        if (thirdApp.isJwtAuthEnable()) {
            return ApiSecurityFactory.getSignService().generateJWTToken(jwtInfo);
        } else {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The thirdApp's JwtAuthEnable is false.");
        }
    }

}
