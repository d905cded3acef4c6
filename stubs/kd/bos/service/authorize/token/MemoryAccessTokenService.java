// Stand-in for the host platform: the sign-in service issuing access tokens; random tokens with an expiry, kept in memory.
package kd.bos.service.authorize.token;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.security.oauth.token.AccessTokenRequestDto;
import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.OAuth2Authentication;

/**
 * Tokens live for the setting {@code openapi.token.expires} (system property, seconds, default 7200).
 * A refresh gives the same token a new expiry; verify fails for unknown, expired or withdrawn tokens
 * and for a token of another account.
 */
public class MemoryAccessTokenService implements AccessTokenService {

    private static final int UNAUTHORIZED = 401;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Issued tokens by token text. */
    private static final Map<String, OAuth2Authentication> TOKENS = new ConcurrentHashMap<>();

    @Override
    public ApiCommonResult<AccessTokenInfo> generateAccessToken(AccessTokenRequestDto request) {
        if (request == null || request.getAccountId() == null) {
            return ApiCommonResult.getFailResult(400, "account is empty");
        }
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        AccessTokenInfo token = new AccessTokenInfo();
        token.setToken(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
        token.setTokenType("access_token");
        token.setExpires(newExpiry());
        OAuth2Authentication auth = new OAuth2Authentication();
        auth.setAccountId(request.getAccountId());
        auth.setThirdId(request.getThirdId());
        auth.setThirdAppNumber(request.getThirdAppNumber());
        auth.setAgentUserId(request.getAgentUserId());
        auth.setToken(token);
        TOKENS.put(token.getToken(), auth);
        return success(token);
    }

    @Override
    public ApiCommonResult<AccessTokenInfo> refreshAccessToken(OAuth2Authentication authentication) {
        OAuth2Authentication auth = find(authentication);
        if (auth == null) {
            return ApiCommonResult.getFailResult(UNAUTHORIZED, "access token is invalid");
        }
        auth.getToken().setExpires(newExpiry());
        return success(auth.getToken());
    }

    @Override
    public ApiCommonResult<AccessTokenInfo> verifyAccessToken(OAuth2Authentication authentication) {
        OAuth2Authentication auth = find(authentication);
        if (auth == null || auth.getToken().getExpires() <= System.currentTimeMillis()) {
            return ApiCommonResult.getFailResult(UNAUTHORIZED, "access token is invalid or expired");
        }
        return success(auth.getToken());
    }

    @Override
    public ApiCommonResult<String> withdrawAccessToken(OAuth2Authentication authentication) {
        OAuth2Authentication auth = find(authentication);
        if (auth == null) {
            return ApiCommonResult.getFailResult(UNAUTHORIZED, "access token is invalid");
        }
        TOKENS.remove(auth.getToken().getToken());
        ApiCommonResult<String> result = ApiCommonResult.getSuccessResult("0", "");
        result.setData(auth.getToken().getToken());
        return result;
    }

    /** The issued token named in the request, if it belongs to the request's account and app (when given). */
    private static OAuth2Authentication find(OAuth2Authentication request) {
        if (request == null || request.getToken() == null || request.getToken().getToken() == null) {
            return null;
        }
        OAuth2Authentication auth = TOKENS.get(request.getToken().getToken());
        if (auth == null || !same(request.getAccountId(), auth.getAccountId())
                || !same(request.getThirdAppNumber(), auth.getThirdAppNumber())) {
            return null;
        }
        return auth;
    }

    private static boolean same(String asked, String issued) {
        return asked == null || asked.equals(issued);
    }

    private static long newExpiry() {
        return System.currentTimeMillis() + Long.getLong("openapi.token.expires", 7200L) * 1000L;
    }

    /** A success result with a copy of the token (callers change the returned object). */
    private static ApiCommonResult<AccessTokenInfo> success(AccessTokenInfo token) {
        AccessTokenInfo copy = new AccessTokenInfo();
        copy.setToken(token.getToken());
        copy.setTokenType(token.getTokenType());
        copy.setExpires(token.getExpires());
        ApiCommonResult<AccessTokenInfo> result = ApiCommonResult.getSuccessResult("0", "");
        result.setData(copy);
        return result;
    }
}
