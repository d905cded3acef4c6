/*
 * Shared base for OAuth2 token services: subclasses supply getToken, refreshToken, verifyToken and
 * withdrawToken. This class adds a nonce and timestamp replay check, client_secret verification
 * with a failure counter and a temporary lock, and conversion of tokens. The counter and the lock
 * live in the distributed cache, keyed by client_id and account id, and both expire after the
 * configured lock seconds. getNewToken encrypts a platform token and wraps it with a prefix;
 * getRealToken strips the prefix, Base64-decodes and decrypts, and passes any other token through
 * unchanged.
 */
package kd.bos.openapi.base.security.oauth.token.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.openapi.base.security.auth.impl.AbstractAuthCheckService;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.model.ApiAuthResultDto;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.oauth.token.ApiAuthVerifyResultDto;
import kd.bos.openapi.security.oauth.token.ApiTokenService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.session.SystemPropertyUtils;

/**
 * OAuth2 token服务的公共部分：防重放、client_secret校验与锁定、token转换
 */
public abstract class AbstractApiTokenService implements ApiTokenService {

    public static final String VERSION = "2.0";

    /**
     * client_secret连续错误多少次后锁定
     */
    public static final String LOCK_FAIL_TIMES_KEY = "openapi.oauth.lock.failtimes";

    /**
     * 锁定的秒数
     */
    public static final String LOCK_SECONDS_KEY = "openapi.oauth.lock.seconds";

    /**
     * Fallbacks when the tenant property is absent: five consecutive wrong secrets lock a
     * client_id for 600 seconds.
     */
    private static final int DEFAULT_LOCK_FAIL_TIMES = 5;

    private static final int DEFAULT_LOCK_SECONDS = 600;

    private static final String CACHE_ACCOUNT = "CACHE_OPENAPI_AUTH";

    /**
     * The lock entry sits in this cache under the client_id, and the failure counter sits in the
     * "inc" cache under FAIL_KEY + client_id; both are scoped by account id.
     */
    private static final String LOCK_CACHE = "OAUTH_CLIENT_LOCK";

    private static final String FAIL_KEY = "OAUTH_CLIENT_FAIL_";

    /** 交给调用方的token的前缀，'.'不会出现在平台token（URL安全Base64）中 */
    private static final String TOKEN_PREFIX = "oa2.";

    public abstract ApiCommonResult<ApiAuthResultDto> getToken();

    public abstract ApiCommonResult<ApiAuthResultDto> refreshToken();

    public abstract ApiCommonResult<ApiAuthVerifyResultDto> verifyToken();

    public abstract ApiCommonResult<Boolean> withdrawToken();

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * 重放校验，同摘要/签名认证的规则
     */
    public void checkDateTimeAndSignture(String nonce, String timestamp, String tenantId) {
        AbstractAuthCheckService.checkNonceAndTime(nonce, timestamp, tenantId, CACHE_ACCOUNT);
    }

    /**
     * 校验client_secret，连续错误达到次数后锁定该client_id一段时间
     */
    public void checkLock(String clientId, String clientSecret, String accountId) {
        // An empty id or secret is a 400 raised before any cache or app lookup, and it does not
        // count as a failure.
        if (StringUtil.isEmpty(clientId) || StringUtil.isEmpty(clientSecret)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误：client_id或client_secret为空。",
                    "AbstractApiTokenService_0", ResSystemType.BASE.getType()));
        }
        // The lock is checked before the secret, so while it exists even the correct secret is
        // refused until the entry expires.
        if (StringUtil.isNotEmpty(DistributeCacheUtil.getCacheByKey(LOCK_CACHE, clientId, accountId))) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("client_secret错误次数过多，第三方应用已被锁定，请稍后再试。",
                    "AbstractApiTokenService_1", ResSystemType.BASE.getType()));
        }
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, clientId);
        // MessageDigest.isEqual compares the bytes in a time that does not depend on where they
        // first differ; an app with no secret never matches.
        if (thirdApp != null && thirdApp.getSecret() != null && MessageDigest.isEqual(
                thirdApp.getSecret().getBytes(StandardCharsets.UTF_8), clientSecret.getBytes(StandardCharsets.UTF_8))) {
            // 清除错误计数（DistributeCacheUtil.inc的缓存类型为"inc"）
            DistributeCacheUtil.removeCacheByKey("inc", FAIL_KEY + clientId, accountId);
            return;
        }
        // Guards against a missing request context; the two properties are then read with a null
        // tenant id.
        String tenantId = RequestContext.get() == null ? null : RequestContext.get().getTenantId();
        int lockSeconds = SystemPropertyUtils.getInteger(tenantId, LOCK_SECONDS_KEY, DEFAULT_LOCK_SECONDS);
        int maxFailTimes = SystemPropertyUtils.getInteger(tenantId, LOCK_FAIL_TIMES_KEY, DEFAULT_LOCK_FAIL_TIMES);
        // The counter also lives lockSeconds. With the defaults, once inc returns 5 the lock is
        // written for 600 seconds and the counter is cleared, so the client starts from zero after
        // the lock expires. Below the limit, the generic wrong-credentials 401 is thrown.
        if (DistributeCacheUtil.inc(FAIL_KEY + clientId, accountId, lockSeconds) >= maxFailTimes) {
            DistributeCacheUtil.setCacheByKey(LOCK_CACHE, clientId, String.valueOf(System.currentTimeMillis()), accountId, lockSeconds);
            DistributeCacheUtil.removeCacheByKey("inc", FAIL_KEY + clientId, accountId);
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("client_secret错误次数过多，第三方应用已被锁定，请稍后再试。",
                    "AbstractApiTokenService_1", ResSystemType.BASE.getType()));
        }
        throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("client_id或client_secret错误。",
                "AbstractApiTokenService_2", ResSystemType.BASE.getType()));
    }

    /**
     * 平台token转为交给调用方的token：前缀 + 加密后的URL安全Base64。
     * 不带加密器的标记，刷新时对其decode原样得到调用方的token
     */
    public static String getNewToken(String token) {
        // Null or empty input comes back as is, so a missing token passes through.
        if (StringUtil.isEmpty(token)) {
            return token;
        }
        String encoded = EncrypterFactory.getEncrypter().encode(token);
        // Base64url without padding leaves only letters, digits, '-' and '_' after the prefix, so
        // the token fits in a URL.
        return TOKEN_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(encoded.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 调用方的token转回平台token；已是平台token时原样返回
     */
    public static String getRealToken(String token) {
        // Only prefixed tokens are converted; anything else, including null or empty, reaches the
        // final return unchanged.
        if (StringUtil.isNotEmpty(token) && token.startsWith(TOKEN_PREFIX)) {
            try {
                byte[] encoded = Base64.getUrlDecoder().decode(token.substring(TOKEN_PREFIX.length()));
                return EncrypterFactory.getEncrypter().decode(new String(encoded, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                return token;
            }
        }
        return token;
    }
}
