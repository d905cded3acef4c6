/*
 * Implements the client-facing OAuth2-style endpoints for third-party apps: issuing, refreshing,
 * verifying and withdrawing access tokens. Each public method reads its parameters from the
 * request map stored under "Request.Arg0" in OpenApiAuthContext and runs the inherited replay
 * check before doing anything else. Token creation, refresh and revocation are delegated to the
 * access-token service from ApiSecurityFactory. The authorization state that ties a token to an
 * app and agent user is kept here in the distributed cache region "CACHE_OPENAPI_AUTH".
 * Access-token entries live under "ACCESS_TOKEN_KEY_"+token in AUTH_ACCESS_TOKEN_CACHE, and
 * refresh-token entries under "REFRESH_TOKEN_KEY_"+clientId+"_"+refreshToken in
 * AUTH_REFRESH_TOKEN_CACHE; getToken writes both, refreshToken rewrites both, verifyToken only
 * reads, and withdrawToken removes one.
 */
package kd.bos.openapi.base.security.oauth.token.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.kscript.exception.Uuid;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.LoginUserService;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.security.model.ApiAuthResultDto;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.oauth.token.AccessTokenInfoDto;
import kd.bos.openapi.security.oauth.token.AccessTokenRequestDto;
import kd.bos.openapi.security.oauth.token.ApiAuthVerifyResultDto;
import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.service.authorize.model.OAuth2Authentication;
import kd.bos.service.authorize.model.RefreshTokenInfo;

/**
 * Depends on the base class for the replay check, checkLock, and the getNewToken/getRealToken pair
 * that converts between the token returned to clients and the one the access-token service
 * understands.
 */
public class ApiTokenServiceImpl extends AbstractApiTokenService {

    private static final Log log = LogFactory.getLog(ApiTokenServiceImpl.class);

    /**
     * Issues a new access token for the agent user named by username, plus a one-day refresh token
     * and, when the app has JWT enabled, an id_token. Every validation failure is thrown as
     * OpenApiException rather than returned as a failed result.
     */
    @Override
    public ApiCommonResult<ApiAuthResultDto> getToken() {
        // The request body arrives as a map placed in the context under "Request.Arg0"; all
        // parameters are read from it as strings.
        Map<String, Object> requestMap = (Map) OpenApiAuthContext.getContext().getContextMap().get("Request.Arg0");
        String clientId = (String) requestMap.get("client_id");
        String clientSecret = (String) requestMap.get("client_secret");
        String userName = (String) requestMap.get("username");
        String nonce = (String) requestMap.get("nonce");
        String timestamp = (String) requestMap.get("timestamp");
        // 重放校验
        checkDateTimeAndSignture(nonce, timestamp, OpenApiAuthContext.getContext().getTenantId());
        String accountId = OpenApiAuthContext.getContext().getCurrentCenter().getAccountId();
        // checkLock runs before any user or app lookup, so a request rejected there does no
        // further work.
        checkLock(clientId, clientSecret, accountId);
        // 优先取Header中的语言参数，为空时取入参
        String language = (String) OpenApiAuthContext.getContext().getHeaders().get("Accept-Language");
        if(StringUtil.isEmpty(language)) {
            language = (String) requestMap.get("language");
        }
        // The resolved language is used both to look up the ERP user and in the response. For
        // example, header "en_US" with body "zh_TW" gives en_US; with neither set it falls back to
        // zh_CN.
        Lang lang = null;
        if(StringUtil.isNotEmpty(language)) {
            lang = Lang.from(language);
        }else{
            lang = Lang.from("zh_CN");
        }
        // username is checked only after the replay check and checkLock have already run.
        if (StringUtil.isEmpty(userName)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误：username为空。", "ApiTokenServiceImpl_15", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
        }
        // The returned map must contain "fid", the user's id as a string; the whole map later
        // becomes the JWT payload when an id_token is issued.
        Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserName(OpenApiAuthContext.getContext().getCurrentCenter(), userName, lang.toString());
        if (userInfo == null || userInfo.get("fid") == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求参数错误：username：用户无效或不可用，请修改后再试。", "ApiTokenServiceImpl_16", ResSystemType.BASE.getType(), new Object[0]), userName), new Object[0]);
        }
        // Long.parseLong throws NumberFormatException if "fid" is not numeric. The boxed Long is
        // needed so that contains() on the agent user list compares by value.
        Long agentUserId = Long.parseLong(userInfo.get("fid"));
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, clientId);
        //校验有效期，未配置时代表长期有效
        if (thirdApp.getEnableStartDate() != null && thirdApp.getEnableEndDate() != null && !DateUtil.isValidInDateTime(thirdApp.getEnableStartDate(), thirdApp.getEnableEndDate(), new Date())) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("第三方应用（client_id）已过期。", "ApiTokenServiceImpl_21", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
        }
        // The user must be one of the app's configured agent users. For example, with fid "1001"
        // and an agent list of [1001, 2002] the check passes; with [2002] the request is rejected.
        if (CollectionUtil.isEmpty(thirdApp.getAgentUserIdList()) || !thirdApp.getAgentUserIdList().contains(agentUserId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("第三方应用（client_id）的代理用户为空或userName不在代理用户中。", "ApiTokenServiceImpl_17", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
        }
        // This request object feeds the access-token service and is later reused by
        // saveThirdAppAndTokenRelation for the cache entries, so the third id, app number, agent
        // user and account set here end up in the stored authorization.
        AccessTokenRequestDto accessTokenRequest = new AccessTokenRequestDto();
        accessTokenRequest.setAccountId(accountId);
        accessTokenRequest.setThirdId(thirdApp.getFid());
        accessTokenRequest.setThirdAppNumber(clientId);
        accessTokenRequest.setTenantId(OpenApiAuthContext.getContext().getCurrentCenter().getTenantId());
        accessTokenRequest.setAgentUserId(agentUserId);
        accessTokenRequest.setLang(lang.toString());
        accessTokenRequest.setRequest(OpenApiAuthContext.getContext().getRequest());
        String ipAddress = OpenApiAuthContext.getContext().getIp();
        if (StringUtil.isNotEmpty(ipAddress)) {
            // 多个ip用逗号分隔，取第一个真实ip地址
            String nowFirstIp = ipAddress.split(",")[0];
            accessTokenRequest.setIp(nowFirstIp);
        }
        // A non-success status is thrown with the service's message embedded, so no cache entries
        // are written for a failed issue.
        ApiCommonResult<AccessTokenInfo> result = ApiSecurityFactory.getAccessTokenService().generateAccessToken(accessTokenRequest);
        if (!result.getStatus()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("AccessToken获取失败：%1$s。", "ApiTokenServiceImpl_6", ResSystemType.BASE.getType(), new Object[0]), result.getMessage()), new Object[0]);
        }
        // Remaining lifetime in milliseconds, measured from now against the absolute expiry. For
        // example, expires = now + 7,200,000 gives expiresIn 7,200,000, reported as 7200 seconds.
        long expiresIn = result.getData().getExpires() - (new Date()).getTime();
        // The token in result is replaced in place with the client-facing form. Everything after
        // this point, including the cache key and the refresh token record, uses that form rather
        // than the raw service token.
        result.getData().setToken(getNewToken(result.getData().getToken()));
        // 第三方应用启用JWT验证时生成id_token
        String idToken = "";
        String newIdToken = "";
        // The JWT carries the same absolute expiry as the access token, and its payload is the
        // user-info map looked up above.
        if (thirdApp.isJwtAuthEnable()) {
            JwtInfo<Map<String, String>> jwtInfo = new JwtInfo();
            jwtInfo.setThirdAppNumber(clientId);
            jwtInfo.setAccountId(accountId);
            jwtInfo.setTenantId(OpenApiAuthContext.getContext().getTenantId());
            jwtInfo.setData(userInfo);
            jwtInfo.setExpires(result.getData().getExpires());
            idToken = ApiSecurityFactory.getSignService().generateJWTToken(jwtInfo);
        }
        // newIdToken stays empty when JWT is disabled; saveThirdAppAndTokenRelation relies on that
        // emptiness to choose the response type.
        if (thirdApp.isJwtAuthEnable() && StringUtil.isNotEmpty(idToken)) {
            newIdToken = getNewToken(idToken);
        }
        // 将accessToken与授权信息写入缓存
        AccessTokenInfoDto accessTokenInfoDto = saveThirdAppAndTokenRelation(accessTokenRequest, result, newIdToken, expiresIn);
        ApiAuthResultDto apiAuthResultDto = new ApiAuthResultDto();
        // 按OAuth2标准格式返回
        apiAuthResultDto.setAccess_token(result.getData().getToken());
        // Integer division truncates toward zero, so 7,199,999 ms is reported as 7199 seconds.
        apiAuthResultDto.setExpires_in((int)(expiresIn / 1000));
        apiAuthResultDto.setToken_type("Bearer");
        // The refresh token is the UUID created during the cache write, not anything returned by
        // the access-token service.
        apiAuthResultDto.setRefresh_token(accessTokenInfoDto.getRefreshToken().getRefreshToken());
        apiAuthResultDto.setLanguage(lang.toString());
        apiAuthResultDto.setScope("API");
        if (thirdApp.isJwtAuthEnable()) {
            apiAuthResultDto.setId_token(newIdToken);
            apiAuthResultDto.setId_token_expires_in((int)(expiresIn / 1000));
        }
        // The DTO is attached as data on a result created with code "0".
        ApiCommonResult<ApiAuthResultDto> apiResult = ApiCommonResult.getSuccessResult("0", "");
        apiResult.setData(apiAuthResultDto);
        return apiResult;

    }

    /**
     * Exchanges a one-time refresh token for an extended expiry on the same access token, and
     * rotates the refresh token. The previous refresh token is deleted, and the access token
     * string itself does not change.
     */
    @Override
    public ApiCommonResult<ApiAuthResultDto> refreshToken() {
        Map<String, Object> requestMap = (Map) OpenApiAuthContext.getContext().getContextMap().get("Request.Arg0");
        String clientId = (String) requestMap.get("client_id");
        String accountId = OpenApiAuthContext.getContext().getCurrentCenter().getAccountId();
        String nonce = (String) requestMap.get("nonce");
        String timestamp = (String) requestMap.get("timestamp");
        // 重放校验
        checkDateTimeAndSignture(nonce, timestamp, OpenApiAuthContext.getContext().getTenantId());
        // grant_type is checked after the replay check, so a wrong grant type still counts as a
        // replay attempt for that nonce if the check records it.
        String grant_type = (String) requestMap.get("grant_type");
        if (!"refresh_token".equals(grant_type)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误：grant_type的值不是refresh_token。", "ApiTokenServiceImpl_2", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
        }
        String refreshToken = (String) requestMap.get("refresh_token");
        if (StringUtil.isEmpty(refreshToken)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求参数错误: %1$s为空。", "ApiTokenCustomServiceImpl_3", ResSystemType.BASE.getType(), new Object[0]), "refresh_token"), new Object[0]);
        }
        // The app is resolved only from account and client_id; unlike getToken, no client_secret
        // or checkLock check is made here.
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, clientId);
        AccessTokenRequestDto accessTokenRequest = new AccessTokenRequestDto();
        accessTokenRequest.setAccountId(accountId);
        accessTokenRequest.setTenantId(OpenApiAuthContext.getContext().getCurrentCenter().getTenantId());
        String ipAddress = OpenApiAuthContext.getContext().getIp();
        if (StringUtil.isNotEmpty(ipAddress)) {
            // 多个ip用逗号分隔，取第一个真实ip地址
            String nowFirstIp = ipAddress.split(",")[0];
            accessTokenRequest.setIp(nowFirstIp);
        }
        accessTokenRequest.setThirdId(thirdApp.getFid());
        // The refreshed token is bound to the first configured agent user, not to whichever user
        // the original token was issued for.
        if (CollectionUtil.isEmpty(thirdApp.getAgentUserIdList()) || thirdApp.getAgentUserIdList().get(0) == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("第三方应用（client_id）的代理用户为空。", "ApiTokenServiceImpl_1", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
        }
        // 取第一个代理用户
        accessTokenRequest.setAgentUserId(thirdApp.getAgentUserIdList().get(0));
        OAuth2Authentication oAuth2Authentication = new OAuth2Authentication();
        oAuth2Authentication.setAccountId(accountId);
        oAuth2Authentication.setAgentUserId(thirdApp.getAgentUserIdList().get(0));
        oAuth2Authentication.setThirdAppNumber(clientId);
        oAuth2Authentication.setThirdId(thirdApp.getFid());
        // The key includes client_id, so a refresh token presented under a different client_id is
        // not found and is reported as invalid.
        String key = "REFRESH_TOKEN_KEY_" + clientId + "_" + refreshToken;
        String refreshTokenString = DistributeCacheUtil.getCacheByKey("AUTH_REFRESH_TOKEN_CACHE", key, "CACHE_OPENAPI_AUTH");
        if (StringUtil.isEmpty(refreshTokenString)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误: refresh_token无效或已被使用。", "ApiTokenServiceImpl_7", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
        }
        // A record that fails to parse, or whose one-day expiry has passed, falls through to the
        // same "invalid or already used" error thrown at the end of the method.
        RefreshTokenInfo refreshTokenInfo = JacksonUtil.readValue(refreshTokenString, RefreshTokenInfo.class);
        if (refreshTokenInfo != null && refreshTokenInfo.getRefreshTokenExpire() > (new Date()).getTime()) {
            // The stored access token goes through the platform encrypter's decode and then
            // getRealToken. The service receives the real token, while the decoded value is what
            // the client gets back as access_token.
            String newToken = EncrypterFactory.getEncrypter().decode(refreshTokenInfo.getAccessToken());
            String realToken = getRealToken(newToken);
            AccessTokenInfo token = new AccessTokenInfo();
            token.setToken(realToken);
            token.setTokenType("access_token");
            oAuth2Authentication.setToken(token);
            // The service call is made before any cache changes, so a failed refresh leaves the
            // old refresh token still usable.
            ApiCommonResult<AccessTokenInfo> result = ApiSecurityFactory.getAccessTokenService().refreshAccessToken(oAuth2Authentication);
            if (!result.getStatus()) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("AccessToken刷新失败：%1$s。", "ApiTokenServiceImpl_5", ResSystemType.BASE.getType(), new Object[0]), result.getMessage()), new Object[0]);
            }
            Date now = new Date();
            // The new lifetime is measured against the same moment as the id_token lifetime
            // computed below.
            long expiresIn = result.getData().getExpires() - now.getTime();
            // The authorization entry is keyed by the access token stored in the refresh record,
            // which is the same key getToken used when it wrote the entry.
            String tokenKey = "ACCESS_TOKEN_KEY_" + refreshTokenInfo.getAccessToken();
            String oauth2AuthenticationString = DistributeCacheUtil.getCacheByKey("AUTH_ACCESS_TOKEN_CACHE", tokenKey, "CACHE_OPENAPI_AUTH");
            if (StringUtil.isEmpty(oauth2AuthenticationString)) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("请求参数错误: 获取授权信息为空。", "ApiTokenServiceImpl_7", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
            }
            OAuth2Authentication authentication = JacksonUtil.readValue(oauth2AuthenticationString, OAuth2Authentication.class);
            if(authentication == null){
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("请求参数错误: 获取授权信息错误。", "ApiTokenServiceImpl_7", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
            }
            // Extends the expiry on the cached authorization's access token; the stored id_token
            // expiry is left as it was at issue.
            authentication.getToken().setExpires(result.getData().getExpires());
            // A fresh UUID replaces the presented refresh token. Its one-day lifetime is counted
            // from now, so each refresh restarts the one-day window.
            String refreshTokenNew = Uuid.create();
            RefreshTokenInfo refreshTokenDto = new RefreshTokenInfo();
            refreshTokenDto.setRefreshToken(refreshTokenNew);
            refreshTokenDto.setAccessToken(refreshTokenInfo.getAccessToken());
            refreshTokenDto.setRefreshTokenExpire((new Date()).getTime() + 86400000L);
            authentication.setRefreshTokenInfo(refreshTokenDto);
            AccessTokenInfo accessTokenInfo = authentication.getToken();
            if (accessTokenInfo == null) {
                accessTokenInfo = new AccessTokenInfo();
                accessTokenInfo.setTokenType("access_token");
                accessTokenInfo.setToken(refreshTokenInfo.getAccessToken());
            }
            accessTokenInfo.setExpires(result.getData().getExpires());
            authentication.setToken(accessTokenInfo);
            // The authorization is rewritten with a TTL equal to the new access-token lifetime in
            // seconds, so the cache entry and the token expire together.
            DistributeCacheUtil.setCacheByKey("AUTH_ACCESS_TOKEN_CACHE", tokenKey, JacksonUtil.writeValueAsString(authentication), "CACHE_OPENAPI_AUTH", (int) (expiresIn / 1000));
            // The new refresh record is written before the old key is removed, so any failure
            // between the two steps leaves at least one usable refresh token.
            key = "REFRESH_TOKEN_KEY_" + clientId + "_" + refreshTokenDto.getRefreshToken();
            DistributeCacheUtil.setCacheByKey("AUTH_REFRESH_TOKEN_CACHE", key, JacksonUtil.writeValueAsString(refreshTokenDto), "CACHE_OPENAPI_AUTH", 86400);
            // Removing the old key makes each refresh token single-use; presenting it again finds
            // no cache entry and fails at the emptiness check above.
            String oldKey = "REFRESH_TOKEN_KEY_" + clientId + "_" + refreshToken;
            DistributeCacheUtil.removeCacheByKey("AUTH_REFRESH_TOKEN_CACHE", oldKey, "CACHE_OPENAPI_AUTH");
            ApiAuthResultDto apiAuthResultDto = new ApiAuthResultDto();
            // The returned access_token is the decoded value from the refresh record, not a newly
            // minted token.
            apiAuthResultDto.setAccess_token(newToken);
            apiAuthResultDto.setExpires_in((int)(expiresIn / 1000));
            apiAuthResultDto.setToken_type("Bearer");
            apiAuthResultDto.setScope("API");
            apiAuthResultDto.setRefresh_token(authentication.getRefreshTokenInfo().getRefreshToken());
            // 启用JWT时返回缓存中的id_token
            if (thirdApp.isJwtAuthEnable() && authentication.getIdToken() != null) {
                apiAuthResultDto.setId_token(authentication.getIdToken().getToken());
                long jwtExpiresIn = authentication.getIdToken().getExpires() - now.getTime();
                apiAuthResultDto.setId_token_expires_in((int)(jwtExpiresIn / 1000));
            }
            ApiCommonResult<ApiAuthResultDto> apiResult = ApiCommonResult.getSuccessResult("0", "");
            apiResult.setData(apiAuthResultDto);
            return apiResult;
        }
        // Reached when the cached record is null after parsing or its refresh expiry is not later
        // than now.
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误: refresh_token无效或已被使用。", "ApiTokenServiceImpl_7", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
    }

    /**
     * Checks whether one token is still active and reports its remaining lifetime. The outer
     * result's status mirrors the outcome, while its data is always filled with active, scope and,
     * for access and refresh tokens, expires_in.
     */
    @Override
    public ApiCommonResult<ApiAuthVerifyResultDto> verifyToken() {
        Map<String, Object> requestMap = (Map)OpenApiAuthContext.getContext().getContextMap().get("Request.Arg0");
        String clientId = (String)requestMap.get("client_id");
        String accountId = OpenApiAuthContext.getContext().getCurrentCenter().getAccountId();
        String nonce = (String)requestMap.get("nonce");
        String timestamp = (String)requestMap.get("timestamp");
        // 重放校验
        checkDateTimeAndSignture(nonce, timestamp, OpenApiAuthContext.getContext().getTenantId());
        String tokenTypeHint = (String)requestMap.get("token_type_hint");
        // 保留tokenTypeHint校验，一次只能校验一种
        if (!StringUtil.isEmpty(tokenTypeHint) && ("access_token".equals(tokenTypeHint) || "refresh_token".equals(tokenTypeHint) || "id_token".equals(tokenTypeHint))) {
            String tokenParam = (String)requestMap.get("token");
            if (StringUtil.isEmpty(tokenParam)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求参数错误: %1$s为空。", "OauthTokenUtil_1", ResSystemType.BASE.getType(), new Object[0]), "token"), new Object[0]);
            }
            // expireIn stays 0 when an access or refresh token fails, so a failed check reports
            // expires_in 0. The -1 set in the id_token branch is the marker that omits expires_in
            // altogether.
            long expireIn = 0L;
            // The initial failed result is replaced in every branch, because the enclosing
            // condition admits only the three hints handled below.
            ApiCommonResult<AccessTokenInfo> result = ApiCommonResult.getFailResult(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "");
            // The access token is checked by the service alone, without reading the cached
            // authorization. The account is the only context passed, so a token issued to another
            // client_id in the same account can still verify.
            if ("access_token".equals(tokenTypeHint)) {
                String realToken = getRealToken(tokenParam);
                OAuth2Authentication oAuth2Authentication = new OAuth2Authentication();
                oAuth2Authentication.setAccountId(accountId);
                AccessTokenInfo tokenInfo = new AccessTokenInfo();
                tokenInfo.setToken(realToken);
                tokenInfo.setTokenType("access_token");
                oAuth2Authentication.setToken(tokenInfo);
                ApiCommonResult<AccessTokenInfo> accessTokenResult = ApiSecurityFactory.getAccessTokenService().verifyAccessToken(oAuth2Authentication);
                if (accessTokenResult.getStatus()) {
                    result = ApiCommonResult.getSuccessResult("0", "");
                    result.setData(accessTokenResult.getData());
                    expireIn = accessTokenResult.getData().getExpires() - (new Date()).getTime();
                } else {
                    result = ApiCommonResult.getFailResult(ApiErrorCode.Data_NoAuth.getStatusCode(), "AccessToken verify failed.");
                }
            } else if ("refresh_token".equals(tokenTypeHint)) {
                // For a refresh token, the reported expiry is the refresh token's own one-day
                // deadline, which verifyRefreshToken places in the data's expires field.
                result = verifyRefreshToken(clientId, tokenParam);
                if (result.getStatus()) {
                    expireIn = result.getData().getExpires() - (new Date()).getTime();
                }
            } else if ("id_token".equals(tokenTypeHint)) {
                // The id_token goes through getRealToken before the signature service checks it
                // against the account and client_id.
                String realToken = getRealToken(tokenParam);
                JwtInfo<Map<String, Object>> jwtInfo = new JwtInfo();
                jwtInfo.setJwt(realToken);
                jwtInfo.setAccountId(accountId);
                jwtInfo.setThirdAppNumber(clientId);
                Map<String, Object> resultJwt = null;
                // Both a null claim map and an OpenApiException from the sign service become the
                // same failed result, so callers cannot tell expiry apart from other validation
                // failures.
                try {
                    resultJwt = ApiSecurityFactory.getSignService().versifyJWTToken(jwtInfo);
                    if (resultJwt != null) {
                        result = ApiCommonResult.getSuccessResult("0", "");
                    } else {
                        result = ApiCommonResult.getFailResult(ApiErrorCode.Data_NoAuth.getStatusCode(), ResManager.loadKDString("JWT(id_token) 验证失败：已过期。", "ApiTokenServiceImpl_12", ResSystemType.BASE.getType(), new Object[0]));
                    }
                } catch (OpenApiException e) {
                    // 校验不通过时抛出的异常统一转为失败结果
                    result = ApiCommonResult.getFailResult(ApiErrorCode.Data_NoAuth.getStatusCode(), ResManager.loadKDString("JWT(id_token) 验证失败：已过期。", "ApiTokenServiceImpl_12", ResSystemType.BASE.getType(), new Object[0]));
                }
                // id_token results never report expires_in, whether verification succeeded or not.
                expireIn = -1L;
            }
            ApiAuthVerifyResultDto apiAuthVerifyResultDto = new ApiAuthVerifyResultDto();
            if (expireIn != -1L) {
                apiAuthVerifyResultDto.setExpires_in((int)(expireIn / 1000));
            }
            // active and the result status both come from the per-hint result, so an inactive
            // token yields status false while still carrying data.
            apiAuthVerifyResultDto.setActive(result.getStatus());
            // scope的授权范围固定为API
            apiAuthVerifyResultDto.setScope("API");
            ApiCommonResult<ApiAuthVerifyResultDto> apiResult = ApiCommonResult.getSuccessResult("0", "");
            apiResult.setData(apiAuthVerifyResultDto);
            apiResult.setStatus(result.getStatus());
            return apiResult;
        } else {
            // A missing or unknown token_type_hint is an error here rather than a search across
            // all token types.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求参数错误: %1$s只能是access_token,refresh_token,id_token其中一个。", "ApiTokenServiceImpl_19", ResSystemType.BASE.getType(), new Object[0]), "token_type_hint"), new Object[0]);
        }
    }

    /**
     * Revokes a single access or refresh token after the caller proves ownership with
     * client_secret via checkLock. Revoking one kind does not touch the cache entry of the other.
     */
    @Override
    public ApiCommonResult<Boolean> withdrawToken() {
        Map<String, Object> requestMap = (Map<String, Object>) OpenApiAuthContext.getContext().getContextMap().get("Request.Arg0");
        String clientId = (String) requestMap.get("client_id");
        String clientSecret = (String) requestMap.get("client_secret");
        String accountId = OpenApiAuthContext.getContext().getCurrentCenter().getAccountId();
        String nonce = (String) requestMap.get("nonce");
        String timestamp = (String) requestMap.get("timestamp");
        // 重放校验
        checkDateTimeAndSignture(nonce, timestamp, OpenApiAuthContext.getContext().getTenantId());
        checkLock(clientId, clientSecret, accountId);
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, clientId);
        String tokenTypeHint = (String) requestMap.get("token_type_hint");
        // Unlike verifyToken, id_token is not accepted here; it can only be invalidated along with
        // the cached authorization of its access token.
        if (!StringUtil.isEmpty(tokenTypeHint) && ("access_token".equals(tokenTypeHint) || "refresh_token".equals(tokenTypeHint))) {
            String tokenParam = (String) requestMap.get("token");
            if (StringUtil.isEmpty(tokenParam)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求参数错误: %1$s为空。", "OauthTokenUtil_1", ResSystemType.BASE.getType(), new Object[0]), "token"), new Object[0]);
            }
            // The initial failed result is always replaced, because only the two accepted hints
            // reach the branches below.
            ApiCommonResult<Boolean> result = ApiCommonResult.getFailResult(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "");
            if ("access_token".equals(tokenTypeHint)) {
                // The cache is keyed by the client-facing token, so the token is looked up exactly
                // as the client sent it. A token with no cached authorization, such as one already
                // withdrawn or expired, is rejected before the service is called.
                String tokenKey = "ACCESS_TOKEN_KEY_" + tokenParam;
                String accessTokenExits = DistributeCacheUtil.getCacheByKey("AUTH_ACCESS_TOKEN_CACHE", tokenKey, "CACHE_OPENAPI_AUTH");
                if (StringUtil.isEmpty(accessTokenExits)) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误：token无效，无法撤回token。", "ApiTokenServiceImpl_4", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
                }
                // The service receives the real token, while the cache entry is removed under the
                // client-facing one.
                String realToken = getRealToken(tokenParam);
                OAuth2Authentication oAuth2Authentication = new OAuth2Authentication();
                oAuth2Authentication.setAccountId(accountId);
                oAuth2Authentication.setThirdAppNumber(clientId);
                oAuth2Authentication.setThirdId(thirdApp.getFid());
                AccessTokenInfo tokenInfo = new AccessTokenInfo();
                tokenInfo.setToken(realToken);
                tokenInfo.setTokenType("access_token");
                oAuth2Authentication.setToken(tokenInfo);
                ApiCommonResult<String> tokenResult = null;
                // If the service reports failure, an exception is thrown before the cache removal
                // below, so the authorization entry survives a failed withdrawal.
                tokenResult = ApiSecurityFactory.getAccessTokenService().withdrawAccessToken(oAuth2Authentication);
                if (!tokenResult.getStatus()) {
                    throw new OpenApiException(ApiErrorCode.Data_UpdateFail, String.format(ResManager.loadKDString("AccessToken 撤回失败，原因：%1$s。", "ApiTokenServiceImpl_14", ResSystemType.BASE.getType(), new Object[0]), tokenResult.getMessage()), new Object[0]);
                }
                tokenInfo = new AccessTokenInfo();
                tokenInfo.setToken(tokenParam);
                tokenInfo.setTokenType(tokenTypeHint);
                oAuth2Authentication.setToken(tokenInfo);
                // Removing the authorization entry also drops the id_token saved with it; any
                // refresh record that points to this access token stays in the refresh cache.
                DistributeCacheUtil.removeCacheByKey("AUTH_ACCESS_TOKEN_CACHE", tokenKey, "CACHE_OPENAPI_AUTH");
                if (tokenResult.getStatus()) {
                    result = ApiCommonResult.getSuccessResult("0", "true");
                } else {
                    result = ApiCommonResult.getFailResult(ApiErrorCode.Data_NoAuth.getStatusCode(), ResManager.loadKDString("AccessToken 撤回失败。", "ApiTokenServiceImpl_13", ResSystemType.BASE.getType(), new Object[0]));
                }
                result.setData(tokenResult.getStatus());

            } else if ("refresh_token".equals(tokenTypeHint)) {
                // Withdrawal uses the same client-scoped key format as refreshToken, so the
                // client_id must match the one the token was issued under.
                String key = "REFRESH_TOKEN_KEY_" + clientId + "_" + tokenParam;
                String refreshTokenExits = DistributeCacheUtil.getCacheByKey("AUTH_REFRESH_TOKEN_CACHE", key, "CACHE_OPENAPI_AUTH");
                if (StringUtil.isEmpty(refreshTokenExits)) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误：token无效，无法撤回token。", "ApiTokenServiceImpl_4", ResSystemType.BASE.getType(), new Object[0]), new Object[0]);
                }
                // Withdrawing a refresh token deletes only its cache record; the access token it
                // belonged to stays valid until it expires or is withdrawn itself.
                DistributeCacheUtil.removeCacheByKey("AUTH_REFRESH_TOKEN_CACHE", key, "CACHE_OPENAPI_AUTH");
                result = ApiCommonResult.getSuccessResult("0", "true");
            }
            // For a successful withdrawal the result comes from getSuccessResult("0", "true"); on
            // the access-token path its data is also set to the service status.
            return result;
        } else {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("请求参数错误: %1$s只能是access_token,refresh_token其中一个。", "ApiTokenServiceImpl_20", ResSystemType.BASE.getType(), new Object[0]), "token_type_hint"), new Object[0]);
        }
    }


    /**
     * Creates the refresh token and writes both cache entries for a newly issued access token,
     * returning only the refresh record to the caller. accessTokenRequest must already carry the
     * third id, app number, agent user and account, and result must hold the client-facing token.
     */
    private AccessTokenInfoDto saveThirdAppAndTokenRelation(AccessTokenRequestDto accessTokenRequest, ApiCommonResult<AccessTokenInfo> result, String newIdToken, long expiresIn) {
        String clientId = accessTokenRequest.getThirdAppNumber();
        String accessToken = result.getData().getToken();
        Long expires = result.getData().getExpires();
        // The refresh token is a random UUID with no link to the access token other than the
        // cached record that maps one to the other.
        String refreshToken = Uuid.create();
        RefreshTokenInfo refreshTokenDto = new RefreshTokenInfo();
        refreshTokenDto.setRefreshToken(refreshToken);
        refreshTokenDto.setAccessToken(accessToken);
        // The refresh token lives one day from issue regardless of the access token's lifetime;
        // the cache TTL of 86400 seconds below matches this.
        refreshTokenDto.setRefreshTokenExpire((new Date()).getTime() + 86400000L);
        // "id_token token" is recorded when a JWT was issued; otherwise the authorization is
        // marked as plain "token".
        String responseType = "token";
        if (StringUtil.isNotEmpty(newIdToken)) {
            responseType = "id_token token";
        }
        OAuth2Authentication oAuth2Authentication = new OAuth2Authentication();
        AccessTokenInfo accessTokenInfo = new AccessTokenInfo();
        accessTokenInfo.setToken(accessToken);
        accessTokenInfo.setExpires(expires);
        accessTokenInfo.setTokenType("access_token");
        // 授权对象同时保存access_token和id_token的信息
        AccessTokenInfo idTokenInfo = new AccessTokenInfo();
        idTokenInfo.setTokenType("jwt_token");
        idTokenInfo.setToken(newIdToken);
        idTokenInfo.setExpires(expires);
        oAuth2Authentication.setToken(accessTokenInfo);
        oAuth2Authentication.setThirdId(accessTokenRequest.getThirdId());
        oAuth2Authentication.setThirdAppNumber(accessTokenRequest.getThirdAppNumber());
        oAuth2Authentication.setAgentUserId(accessTokenRequest.getAgentUserId());
        oAuth2Authentication.setAccountId(accessTokenRequest.getAccountId());
        oAuth2Authentication.setIdToken(idTokenInfo);
        oAuth2Authentication.setRefreshTokenInfo(refreshTokenDto);
        oAuth2Authentication.setResponseType(responseType);
        // The key uses the client-facing access token, matching the lookups done by refreshToken
        // and withdrawToken.
        String tokenKey = "ACCESS_TOKEN_KEY_" + oAuth2Authentication.getToken().getToken();
        // TTL in whole seconds from the remaining access-token lifetime, for example 7,200,000 ms
        // gives 7200; a lifetime under one second truncates to 0.
        DistributeCacheUtil.setCacheByKey("AUTH_ACCESS_TOKEN_CACHE", tokenKey, JacksonUtil.writeValueAsString(oAuth2Authentication), "CACHE_OPENAPI_AUTH", (int) (expiresIn / 1000));
        String key = "REFRESH_TOKEN_KEY_" + clientId + "_" + refreshToken;
        // The refresh record stores the access token it can renew, which is how refreshToken finds
        // the authorization entry to update.
        DistributeCacheUtil.setCacheByKey("AUTH_REFRESH_TOKEN_CACHE", key, JacksonUtil.writeValueAsString(refreshTokenDto), "CACHE_OPENAPI_AUTH", 86400);
        // Only the refresh record is set on the returned DTO; getToken reads just its refresh
        // token string from it.
        AccessTokenInfoDto accessTokenInfoDto = new AccessTokenInfoDto();
        accessTokenInfoDto.setRefreshToken(refreshTokenDto);
        return accessTokenInfoDto;
    }

    /**
     * Reports whether a refresh token exists for this client and has not passed its expiry. On
     * success, the data's expires field carries the refresh token's absolute deadline, not an
     * access-token expiry.
     */
    private ApiCommonResult verifyRefreshToken(String clientId, String refreshToken) {
        String key = "REFRESH_TOKEN_KEY_" + clientId + "_" + refreshToken;
        String refreshTokenString = DistributeCacheUtil.getCacheByKey("AUTH_REFRESH_TOKEN_CACHE", key, "CACHE_OPENAPI_AUTH");
        // The same "expired" failure is returned for a missing key, an unparsable record or a
        // passed deadline.
        ApiCommonResult result = ApiCommonResult.getFailResult(ApiErrorCode.Data_NoAuth.getStatusCode(), ResManager.loadKDString("refresh_token 验证失败：已过期。", "ApiTokenServiceImpl_11", ResSystemType.BASE.getType(), new Object[0]));
        if (StringUtil.isEmpty(refreshTokenString)) {
            return result;
        } else {
            Date now = new Date();
            RefreshTokenInfo refreshTokenInfo = JacksonUtil.readValue(refreshTokenString, RefreshTokenInfo.class);
            // A deadline equal to now already counts as expired because the comparison is strict.
            if (refreshTokenInfo != null && refreshTokenInfo.getRefreshTokenExpire() > now.getTime()) {
                result = ApiCommonResult.getSuccessResult("0", "");
                AccessTokenInfo accessTokenInfo = new AccessTokenInfo();
                accessTokenInfo.setExpires(refreshTokenInfo.getRefreshTokenExpire());
                result.setData(accessTokenInfo);
                return result;
            } else {
                return result;
            }
        }
    }



}
