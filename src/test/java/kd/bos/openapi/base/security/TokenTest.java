/*
 * Drives the version 2.0 token service end to end against an in-memory host. Each test saves an
 * agency app with a known secret, puts a request map into the auth context and calls the service,
 * which reads its arguments from that map, so the order is always request(...) first and the
 * service call second. Issued tokens are checked three ways: by the service's own verify call, by
 * the platform ApiAuthService, and by the results of refreshing and withdrawing them.
 */
package kd.bos.openapi.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.security.model.ApiAuthResultDto;
import kd.bos.openapi.security.oauth.token.ApiTokenService;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

class TokenTest {
    private final ApiTokenService tokens = ApiSecurityFactory.getApiTokenService("2.0");
    /**
     * The first ApiAuthService provider on the class path; with no provider, next() throws
     * NoSuchElementException and the test instance cannot be built.
     */
    private final ApiAuthService auth = ServiceLoader.load(ApiAuthService.class).iterator().next();
    /**
     * Id of the agent user made by the last app() call; tokenLifeCycle compares it with the user
     * that a token authenticates as.
     */
    private long agent;

    @BeforeEach
    void enter() {
        TestHost.enter();
        // Drops any auth context left on this thread by an earlier test, so request() does not add
        // to an old request map.
        OpenApiAuthContext.remove();
    }

    private String app(String number) {
        // The user number is the app number plus "_u", which getToken sends as the username.
        agent = TestHost.user(number + "_u");
        DynamicObject app = TestHost.newApp(number);
        // The secret is stored encoded by the platform encrypter, while requests send the plain
        // "s3cret".
        app.set("secret", EncrypterFactory.getEncrypter().encode("s3cret"));
        app.set("isagency", true);
        TestHost.addRow(app, "agentuserentry", "userid", agent);
        TestHost.save(app);
        return number;
    }

    private static void request(String client, Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        map.put("client_id", client);
        // A new nonce on every call keeps the service's replay check from refusing repeated
        // requests; wrongSecretLocksClient calls the service once without this step to trigger
        // that check.
        map.put("nonce", UUID.randomUUID().toString());
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // pairs alternates key and value; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        // The service reads its arguments from this context key, so each call sees only the newest
        // map.
        OpenApiAuthContext.getContext().getContextMap().put("Request.Arg0", map);
    }

    private ApiAuthResultDto getToken(String client, String secret) {
        request(client, "client_secret", secret, "username", client + "_u");
        return tokens.getToken().getData();
    }

    private boolean active(String client, String hint, String token) {
        request(client, "token_type_hint", hint, "token", token);
        return tokens.verifyToken().getData().isActive();
    }

    private AuthResult authBy(String token) {
        AuthInfo info = new AuthInfo();
        info.setAuthType("1");
        info.setAccountId(TestHost.ACCOUNT);
        info.setAccessKey(token);
        return auth.auth(info);
    }

    @Test // get, authenticate with, verify, refresh and withdraw a token
    void tokenLifeCycle() {
        String client = app("token_life");
        ApiAuthResultDto token = getToken(client, "s3cret");
        // Default lifetime in seconds: at most 7200, and more than 7000 to allow for the time
        // since the token was issued.
        assertTrue(token.getExpires_in() > 7000 && token.getExpires_in() <= 7200, "expires_in in seconds: " + token.getExpires_in());
        AuthResult result = authBy(token.getAccess_token());
        assertTrue(result.isStatus(), result.getMessage());
        assertEquals(client, result.getThirdAppNumber());
        assertEquals(agent, result.getAgentUserId());
        assertTrue(active(client, "access_token", token.getAccess_token()));
        assertTrue(active(client, "refresh_token", token.getRefresh_token()));

        request(client, "grant_type", "refresh_token", "refresh_token", token.getRefresh_token());
        ApiAuthResultDto refreshed = tokens.refreshToken().getData();
        // Refreshing keeps the access token but issues a new refresh token and retires the old
        // one.
        assertEquals(token.getAccess_token(), refreshed.getAccess_token());
        assertNotEquals(token.getRefresh_token(), refreshed.getRefresh_token());
        assertFalse(active(client, "refresh_token", token.getRefresh_token()));
        assertTrue(authBy(refreshed.getAccess_token()).isStatus());

        // Withdrawing needs the client secret as well as the token and its type hint.
        request(client, "client_secret", "s3cret", "token_type_hint", "access_token", "token", refreshed.getAccess_token());
        assertTrue(tokens.withdrawToken().getData());
        assertFalse(active(client, "access_token", refreshed.getAccess_token()));
        assertFalse(authBy(refreshed.getAccess_token()).isStatus());
        assertFalse(authBy("no-such-token").isStatus());
    }

    @Test // a token expires after openapi.token.expires seconds
    void tokenExpires() throws InterruptedException {
        String client = app("token_expiry");
        // Set only while the token is issued and cleared in finally, so this token gets a
        // one-second lifetime and no other test sees the property.
        System.setProperty("openapi.token.expires", "1");
        ApiAuthResultDto token;
        try {
            token = getToken(client, "s3cret");
        } finally {
            System.clearProperty("openapi.token.expires");
        }
        assertTrue(active(client, "access_token", token.getAccess_token()));
        // 1100 ms is just past the one-second lifetime.
        Thread.sleep(1100);
        assertFalse(active(client, "access_token", token.getAccess_token()));
        assertFalse(authBy(token.getAccess_token()).isStatus());
    }

    @Test // wrong secret, unknown app, lock after repeated failures, replayed nonce
    void wrongSecretLocksClient() {
        String client = app("token_lock");
        OpenApiException unknown = assertThrows(OpenApiException.class, () -> getToken("token_nosuchapp", "s3cret"));
        assertEquals(ApiErrorCode.HTTP_UNAUTHORIZED, unknown.getErrorCode());
        // Four wrong secrets fail without the lock text; the fifth locks the client, after which
        // even the right secret is refused.
        for (int i = 1; i < 5; i++) {
            assertFalse(assertThrows(OpenApiException.class, () -> getToken(client, "wrong")).getMessage().contains("锁定"));
        }
        assertTrue(assertThrows(OpenApiException.class, () -> getToken(client, "wrong")).getMessage().contains("锁定"));
        assertTrue(assertThrows(OpenApiException.class, () -> getToken(client, "s3cret")).getMessage().contains("锁定"));

        // A separate app, because the locked client can no longer get a token.
        String other = app("token_replay");
        getToken(other, "s3cret");
        // Called without request(), so the same nonce is sent again and must be refused as a
        // replay.
        assertTrue(assertThrows(OpenApiException.class, () -> tokens.getToken()).getMessage().contains("随机数"));
    }
}
