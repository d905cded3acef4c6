/*
 * Authenticates a request by its access_token. It loads the authorization cached for the token,
 * checks that the data center matches, has the platform verify the token, then loads the
 * third-party app. On success it returns the app id and number and the agent user. Each failure
 * returns a failed AuthResult instead of throwing.
 */
package kd.bos.openapi.base.security.auth.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.security.oauth.token.impl.AbstractApiTokenService;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.OAuth2Authentication;

/**
 * access_token认证：token须由平台校验通过，并在ApiTokenServiceImpl缓存的授权信息中找到第三方应用和代理用户
 */
public class AccessTokenAuthCheckServiceImpl implements AuthCheckService {

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        // A missing AuthInfo or an empty access key fails at once.
        if (authInfo == null || StringUtil.isEmpty(authInfo.getAccessKey())) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，参数为空", "AccessTokenAuthCheckServiceImpl_0",
                    ResSystemType.BASE.getType()));
        }
        String token = authInfo.getAccessKey();
        // The authorization is stored as JSON under ACCESS_TOKEN_KEY_ plus the token; an absent
        // entry counts as an invalid or expired token.
        String authString = DistributeCacheUtil.getCacheByKey("AUTH_ACCESS_TOKEN_CACHE", "ACCESS_TOKEN_KEY_" + token,
                "CACHE_OPENAPI_AUTH");
        OAuth2Authentication authentication = StringUtil.isEmpty(authString) ? null
                : JacksonUtil.readValue(authString, OAuth2Authentication.class);
        if (authentication == null || authentication.getThirdId() == null) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，access_token无效或已过期。",
                    "AccessTokenAuthCheckServiceImpl_1", ResSystemType.BASE.getType()));
        }
        // When the request names no account, the token's own account is used. When it does, the
        // two must be equal.
        String accountId = StringUtil.isEmpty(authInfo.getAccountId()) ? authentication.getAccountId() : authInfo.getAccountId();
        if (StringUtil.isEmpty(accountId) || !accountId.equals(authentication.getAccountId())) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，access_token不属于当前数据中心。",
                    "AccessTokenAuthCheckServiceImpl_2", ResSystemType.BASE.getType()));
        }
        // 由平台校验token是否有效
        OAuth2Authentication verify = new OAuth2Authentication();
        verify.setAccountId(accountId);
        AccessTokenInfo tokenInfo = new AccessTokenInfo();
        // The platform verifies the value returned by getRealToken, while the cache lookup above
        // used the key as received.
        tokenInfo.setToken(AbstractApiTokenService.getRealToken(token));
        tokenInfo.setTokenType("access_token");
        verify.setToken(tokenInfo);
        ApiCommonResult<AccessTokenInfo> verifyResult = ApiSecurityFactory.getAccessTokenService().verifyAccessToken(verify);
        if (verifyResult == null || !verifyResult.getStatus()) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，access_token无效或已过期。",
                    "AccessTokenAuthCheckServiceImpl_1", ResSystemType.BASE.getType()));
        }
        // The app is looked up by the thirdId recorded in the cached authorization, not by
        // anything the request supplies.
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndThirdId(accountId, authentication.getThirdId());
        if (thirdApp == null) {
            // The message text is shared with the digest check through the same resource key.
            return AuthResult.fail(ResManager.loadKDString("第三方应用不存在或未启用。", "DigestAuthCheckServiceImpl_4",
                    ResSystemType.BASE.getType()));
        }
        AuthResult result = new AuthResult();
        result.setStatus(true);
        result.setThirdId(thirdApp.getFid());
        result.setThirdAppNumber(thirdApp.getNumber());
        // The agent user comes from the cached authorization, and the auth type is echoed from the
        // request.
        result.setAgentUserId(authentication.getAgentUserId());
        result.setAuthType(authInfo.getAuthType());
        return result;
    }
}
