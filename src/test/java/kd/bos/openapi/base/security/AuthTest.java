/*
 * Exercises the API auth service end to end against apps saved through TestHost, for basic
 * (access-key), digest, JWT and signature requests, each accepted and refused. Each test builds
 * its own app, with a unique number, keys and users from uid, so no test depends on rows saved by
 * another. Helpers turn an app into an AuthInfo request, and the test passes it to auth.auth and
 * checks the returned AuthResult's status, message and ids. The ApiSecurityService sec produces
 * the request-side values: digest signatures, RSA keys, envelope encryption and SHA256 or
 * private-key signatures. Most refusals are recognised by a substring or the full text of the
 * message, so changing those messages breaks these tests.
 */
package kd.bos.openapi.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.impl.AuthHandleServiceFactory;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.CertificateInfo;
import kd.bos.openapi.security.model.EncryptInfo;
import kd.bos.openapi.security.model.RequestSecurityDto;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.service.authorize.model.SignInfo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class AuthTest {

    /**
     * Takes the first ApiAuthService registered for ServiceLoader; if none is registered,
     * iterator().next() throws NoSuchElementException when the test class is instantiated.
     */
    private final ApiAuthService auth = ServiceLoader.load(ApiAuthService.class).iterator().next();
    private final ApiSecurityService sec = ApiSecurityFactory.getApiSecurityService();

    @BeforeEach
    void enter() {
        TestHost.enter();
    }

    /**
     * A random UUID without hyphens is 32 hex characters. It keeps app numbers, keys, user names
     * and nonces distinct between tests and between runs.
     */
    private static String uid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Builds an app but does not save it, so callers can still set flags or add rows before
     * TestHost.save.
     */
    private static DynamicObject basicApp(String key, long agentUser, boolean basic) {
        DynamicObject app = TestHost.newApp("auth_basic_" + uid());
        app.set("basicauth", basic);
        // The row stores the access key encoded by the encrypter, while basicAuth sends the raw
        // key. The tests therefore expect the service to match a raw key against its encoded form.
        TestHost.addRow(app, "basicauthentry", "accesskey", EncrypterFactory.getEncrypter().encode(key),
                "agentuserid", agentUser, "status", "1");
        return app;
    }

    private AuthResult basicAuth(String key) {
        AuthInfo info = new AuthInfo();
        // The tests pair auth type "4" with a bare access key, without an app number.
        info.setAuthType("4");
        info.setAccountId(TestHost.ACCOUNT);
        info.setAccessKey(key);
        return auth.auth(info);
    }

    @Test
    void basicAuthentication() {
        String key = uid();
        long user = TestHost.user("auth_b_" + uid());
        DynamicObject app = basicApp(key, user, true);
        // With isagency on, the agent user must also appear in agentuserentry. The refusal test
        // covers the case where the listed user differs.
        app.set("isagency", true);
        TestHost.addRow(app, "agentuserentry", "userid", user);
        TestHost.save(app);
        AuthResult r = basicAuth(key);
        assertTrue(r.isStatus(), r.getMessage());
        // A successful basic auth resolves the app from the key alone, so the id, number and agent
        // user all come back from the stored row.
        assertEquals(app.getLong("id"), r.getThirdId());
        assertEquals(app.getString("number"), r.getThirdAppNumber());
        assertEquals(user, r.getAgentUserId());
    }

    @Test // unknown key, basic auth off, agent user not in the app's list
    void basicAuthenticationRefused() {
        // An unknown key produces the same message as an app whose basic auth is switched off. The
        // test cannot tell these two refusals apart by message.
        assertTrue(basicAuth("unknown_" + uid()).getMessage().contains("基本认证未开启"));
        String off = uid();
        TestHost.save(basicApp(off, TestHost.user("auth_b_" + uid()), false));
        assertTrue(basicAuth(off).getMessage().contains("基本认证未开启"));
        String key = uid();
        DynamicObject app = basicApp(key, TestHost.user("auth_b_" + uid()), true);
        app.set("isagency", true);
        // The listed agent user is a second new user, not the one on the key row, so the request
        // is refused with a message mentioning the agent user.
        TestHost.addRow(app, "agentuserentry", "userid", TestHost.user("auth_b_" + uid()));
        TestHost.save(app);
        AuthResult r = basicAuth(key);
        assertFalse(r.isStatus());
        assertTrue(r.getMessage().contains("代理用户"), r.getMessage());
    }

    private static String digestApp() {
        DynamicObject app = TestHost.newApp("auth_digest_" + uid());
        // Digest sign type 1 is the HMAC-SHA256 case, as checked against HmacUtils in
        // CryptoCertTest.
        app.set("digestsigntype", 1);
        app.set("digestsignkey", EncrypterFactory.getEncrypter().encode("digest-" + uid()));
        return TestHost.save(app).getString("number");
    }

    /**
     * A null signature means "sign correctly": a SignInfoDto with the same account, app, time,
     * nonce and content is signed by sec.signing. A non-null signature is sent as given, which is
     * how forged requests are built.
     */
    private AuthInfo digestInfo(String app, String user, long time, String content, String signature) {
        SignInfo s = new SignInfo();
        s.setAccountId(TestHost.ACCOUNT);
        s.setThirdAppNumber(app);
        s.setDateTime(String.valueOf(time));
        // Every call draws a fresh nonce. Reusing the same AuthInfo object is the only way these
        // tests resend a nonce.
        s.setSignatureNonce(uid());
        s.setContent(content);
        if (signature == null) {
            SignInfoDto d = new SignInfoDto();
            d.setAccountId(TestHost.ACCOUNT);
            d.setThirdAppNumber(app);
            d.setDateTime(s.getDateTime());
            d.setSignatureNonce(s.getSignatureNonce());
            d.setContent(content);
            signature = sec.signing(d);
        }
        s.setSignature(signature);
        AuthInfo info = new AuthInfo();
        // The tests use auth type "2" for digest requests, with the user identified by name.
        info.setAuthType("2");
        info.setAccountId(TestHost.ACCOUNT);
        info.setThirdAppNumber(app);
        info.setUser(user);
        info.setUserType("UserName");
        info.setLanguage("zh_CN");
        info.setSignInfo(s);
        return info;
    }

    @Test
    void digestAuthentication() {
        String app = digestApp();
        String user = "auth_d_" + uid();
        long userId = TestHost.user(user);
        AuthResult r = auth.auth(digestInfo(app, user, System.currentTimeMillis(), "{\"n\":1}", null));
        assertTrue(r.isStatus(), r.getMessage());
        assertEquals(app, r.getThirdAppNumber());
        assertEquals(userId, r.getAgentUserId());
    }

    @Test // replay window: stale time and nonce reuse
    void digestReplayRefused() {
        String app = digestApp();
        String user = "auth_d_" + uid();
        TestHost.user(user);
        AuthInfo once = digestInfo(app, user, System.currentTimeMillis(), "{}", null);
        assertTrue(auth.auth(once).isStatus());
        // Sending the very same request a second time must fail on the used nonce, even though its
        // signature is valid.
        assertTrue(auth.auth(once).getMessage().contains("随机数已使用过"));
        // A time stamp 600000 ms (ten minutes) old must be reported as expired. The test therefore
        // expects the accepted window to be shorter than that.
        AuthInfo stale = digestInfo(app, user, System.currentTimeMillis() - 600_000L, "{}", null);
        assertTrue(auth.auth(stale).getMessage().contains("请求时间已过期"));
    }

    @Test // wrong signature; common auth by the key of a disabled app
    void digestWrongSignature() {
        String app = digestApp();
        String user = "auth_d_" + uid();
        TestHost.user(user);
        AuthInfo good = digestInfo(app, user, System.currentTimeMillis(), "{\"amount\":1}", null);
        // The forged request reuses the good request's signature over different content, and it
        // also has its own nonce and time. The signature matches none of them.
        AuthInfo forged = digestInfo(app, user, System.currentTimeMillis(), "{\"amount\":9}",
                good.getSignInfo().getSignature());
        AuthResult r = auth.auth(forged);
        assertFalse(r.isStatus());
        // Even a refused digest request reports which app it named.
        assertEquals(app, r.getThirdAppNumber());
        String key = uid();
        // This app is built for basic auth and then disabled. Common auth by its access key must
        // still fail, with the exact message that the third-party app does not exist or is not
        // enabled.
        DynamicObject off = basicApp(key, TestHost.user("auth_d_" + uid()), true);
        off.set("enable", "0");
        TestHost.save(off);
        AuthInfo common = digestInfo(off.getString("number"), null, System.currentTimeMillis(), "{}", "signature");
        common.setCommonAuth(true);
        common.setAccessKey(key);
        assertEquals("第三方应用不存在或未启用。", auth.auth(common).getMessage());
    }

    private static DynamicObject jwtApp(int signType) {
        DynamicObject app = TestHost.newApp("auth_jwt_" + uid());
        app.set("jwtauth", true);
        // jwtSignType 1 is used as the HMAC case with jwtshakey. Type 2 needs an RSA certificate
        // of type "2", created with createCert before any token is issued.
        app.set("jwtsigntype", signType);
        app.set("jwtshakey", EncrypterFactory.getEncrypter().encode("jwt-key-" + uid()));
        return TestHost.save(app);
    }

    /**
     * Without createNew, createCert keeps an existing certificate, as CryptoCertTest shows.
     * Calling it once per app and type is enough here.
     */
    private static void createCert(long thirdId, String certType) {
        CertificateInfo cert = new CertificateInfo();
        cert.setAccountId(TestHost.ACCOUNT);
        cert.setThirdId(thirdId);
        cert.setCertType(certType);
        assertTrue(AuthHandleServiceFactory.getCertServiceInstance().createCert(cert));
    }

    private static JwtInfo<Map> jwtInfo(String app, String jwt, Long expires) {
        JwtInfo<Map> info = new JwtInfo<>();
        info.setAccountId(TestHost.ACCOUNT);
        info.setThirdAppNumber(app);
        // The claim data holds a fractional number so the round trip is checked for a non-integer
        // value.
        info.setData(Map.of("user", "zhangsan", "limit", 2500.75));
        info.setExpires(expires);
        info.setJwt(jwt);
        return info;
    }

    private AuthResult jwtAuth(String app, String jwt) {
        AuthInfo info = new AuthInfo();
        // The tests use auth type "3" for JWT requests. Here the token travels inside JwtInfo,
        // with no expiry set.
        info.setAuthType("3");
        info.setAccountId(TestHost.ACCOUNT);
        info.setJwtInfo(jwtInfo(app, jwt, null));
        return auth.auth(info);
    }

    @Test // HMAC and RSA (certificate type 2), RSA keys stored encrypted or plain
    void jwtGenerateAndAuthenticate() {
        DynamicObject rsa = jwtApp(2);
        createCert(rsa.getLong("id"), "2");
        // The same checks run for an HMAC app and an RSA app. The RSA app is created first so its
        // certificate exists before any token is generated.
        for (DynamicObject app : new DynamicObject[]{jwtApp(1), rsa}) {
            AuthResult r = jwtAuth(app.getString("number"), jwt(app));
            assertTrue(r.isStatus(), r.getMessage());
            assertEquals("zhangsan", r.getUserInfo().get("user"));
            // The claim is read as a Number, so the check does not depend on which numeric type
            // the JSON parser returns.
            assertEquals(2500.75, ((Number) r.getUserInfo().get("limit")).doubleValue());
            assertEquals(app.getLong("id"), r.getThirdId());
        }
        // The header is the first dot-separated part, base64url-encoded. An RSA app must declare
        // RS256 there.
        String header = new String(Base64.getUrlDecoder().decode(jwt(rsa).split("\\.")[0]), StandardCharsets.UTF_8);
        assertTrue(header.contains("RS256"), header);
        // These are the RSA keys the JWT path uses for this app (auth type "3", certificate type
        // "2"). The keys come back in their stored, encrypter-encoded form.
        CertificateInfo stored = sec.getRsaKey(TestHost.ACCOUNT, rsa.getLong("id"), "3", "2");
        // This overwrites the app's certificate rows with the decoded keys, found through
        // t_open_certificate_use by third id. The next auth then shows that keys stored in plain
        // form are still accepted.
        DB.update(DBRoute.basedata, "update t_open_certificate set fpublickey = ?, fprivatekey = ? where fid in"
                + " (select fcertificateid from t_open_certificate_use where fthirdid = ?)", new Object[]{
                EncrypterFactory.getEncrypter().decode(stored.getPublicKeyBase64()),
                EncrypterFactory.getEncrypter().decode(stored.getPrivateKeyBase64()), rsa.getLong("id")});
        AuthResult plain = jwtAuth(rsa.getString("number"), jwt(rsa));
        assertTrue(plain.isStatus(), plain.getMessage());
        DynamicObject off = jwtApp(1);
        off.set("jwtauth", false);
        TestHost.save(off);
        // With jwtauth switched off, token generation throws an OpenApiException instead of
        // returning a token.
        assertThrows(OpenApiException.class, () -> jwt(off));
    }

    private String jwt(DynamicObject app) {
        return auth.generateJWTToken(jwtInfo(app.getString("number"), null, null));
    }

    @Test // expired and forged tokens; common auth with an unknown key
    void jwtExpiredOrForgedRefused() {
        String app = jwtApp(1).getString("number");
        // The expiry is set one minute in the past, so the issued token is already expired.
        String expired = auth.generateJWTToken(jwtInfo(app, null, System.currentTimeMillis() - 60_000L));
        assertTrue(jwtAuth(app, expired).getMessage().contains("认证失败"));
        String[] parts = auth.generateJWTToken(jwtInfo(app, null, null)).split("\\.");
        // The payload is replaced with one claiming another user and its own exp, while the
        // original header and signature are kept. The signature no longer covers the payload, so
        // the token must be refused.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"user\":\"administrator\",\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8));
        AuthResult r = jwtAuth(app, parts[0] + "." + payload + "." + parts[2]);
        assertFalse(r.isStatus());
        assertTrue(r.getMessage().contains("认证失败"));
        AuthInfo common = new AuthInfo();
        common.setAuthType("3");
        common.setAccountId(TestHost.ACCOUNT);
        common.setCommonAuth(true);
        // An unknown access key together with an expired token must still end in the same failure
        // message.
        common.setAccessKey("unknown_" + uid());
        common.setJwtInfo(jwtInfo(app, expired, null));
        assertTrue(auth.auth(common).getMessage().contains("认证失败"));
    }

    private static final String SIGN_URL = "/kapi/v2/auth/sign";

    private String[] signApp(int signType) {
        String key = uid();
        String shaKey = "sha-" + uid();
        DynamicObject app = TestHost.newApp("auth_sign_" + uid());
        app.set("signauth", true);
        app.set("signtype", signType);
        app.set("signshakey", EncrypterFactory.getEncrypter().encode(shaKey));
        // The data is encrypted only for URLs listed in encryptapientry, which is why SIGN_URL is
        // both listed here and sent as the request URL.
        app.set("encryption", "31");
        TestHost.addRow(app, "basicauthentry", "accesskey", EncrypterFactory.getEncrypter().encode(key),
                "agentuserid", 1L, "status", "1");
        TestHost.addRow(app, "encryptapientry", "url", SIGN_URL);
        long id = TestHost.save(app).getLong("id");
        // Certificate type "0" supplies the public key the request data is enveloped with. Type
        // "1" supplies the private key for public-key signatures (sign type 2).
        createCert(id, "0");
        createCert(id, "1");
        // This returns the raw access key, the raw SHA256 key and the app id as text, in that
        // order. signRequest and the tests index into this array.
        return new String[]{key, shaKey, String.valueOf(id)};
    }

    private AuthInfo signRequest(String[] app, int signType, String data, String shaKey) {
        long id = Long.parseLong(app[2]);
        CertificateInfo bos = sec.getRsaKey(TestHost.ACCOUNT, id, "5", "0");
        // The AES data key is wrapped with the type "0" public key into the digital envelope.
        EncryptInfo enc = sec.encrypt(data, "AES", bos.getPublicKeyBase64(), null);
        RequestSecurityDto dto = new RequestSecurityDto();
        dto.setEncryptData(enc.getEncryptInfo());
        dto.setDgtlEnvlp(enc.getDgtlEnvlp());
        dto.setTimestamp(String.valueOf(System.currentTimeMillis()));
        dto.setSignatureNonce(uid());
        // The body that is signed is the DTO without its signature. The signature is then set on
        // the same DTO, and the DTO is serialised again as the request content.
        String body = JSON.toJSONString(dto);
        if (signType == 1) {
            SignInfoDto s = new SignInfoDto();
            s.setDateTime(dto.getTimestamp());
            s.setSignatureNonce(dto.getSignatureNonce());
            s.setContent(body);
            // Sign type 1 signs the time, nonce and body with the given SHA256 key. Passing a
            // different key is how the wrong-key test is built.
            dto.setSignature(sec.signingBySha256(shaKey, s));
        } else {
            // Sign type 2 signs the body with the app's type "1" private key, so the service can
            // check it with the matching public key.
            dto.setSignature(sec.signByPrivateKey(body, sec.getRsaKey(TestHost.ACCOUNT, id, "5", "1").getPrivateKeyBase64()));
        }
        SignInfo signInfo = new SignInfo();
        signInfo.setContent(JSON.toJSONString(dto));
        AuthInfo info = new AuthInfo();
        // The tests use auth type "5" for signature requests, identified by access key and URL.
        info.setAuthType("5");
        info.setAccountId(TestHost.ACCOUNT);
        info.setAccessKey(app[0]);
        info.setUrl(SIGN_URL);
        info.setSignInfo(signInfo);
        return info;
    }

    @Test // SHA256-key (1) and public-key (2) signatures, AES data in a digital envelope
    void signAuthentication() {
        for (int type = 1; type <= 2; type++) {
            String[] app = signApp(type);
            // The text of 300 'x' characters makes the payload well over 300 characters, so the
            // envelope round trip is checked for more than a short value.
            String data = "{\"billno\":\"A-" + type + "\",\"text\":\"" + "x".repeat(300) + "\"}";
            AuthResult r = auth.auth(signRequest(app, type, data, app[1]));
            assertTrue(r.isStatus(), r.getMessage());
            // A successful signature auth returns the decrypted business data, equal to what was
            // encrypted.
            assertEquals(data, r.getData());
            assertEquals(Long.valueOf(app[2]), r.getThirdId());
        }
    }

    @Test // wrong signature: wrong SHA256 key, tampered signed body, signed body changed only in letter case
    void signAuthenticationWrongSignature() {
        String[] app = signApp(1);
        assertEquals("签名认证失败", auth.auth(signRequest(app, 1, "{}", "wrong-key")).getMessage());
        String[] rsa = signApp(2);
        AuthInfo info = signRequest(rsa, 2, "{\"a\":1}", null);
        RequestSecurityDto dto = JSON.parseObject(info.getSignInfo().getContent(), RequestSecurityDto.class);
        // Moving the time stamp by 1 ms after signing changes the signed body, so the unchanged
        // signature must fail.
        dto.setTimestamp(String.valueOf(System.currentTimeMillis() + 1));
        info.getSignInfo().setContent(JSON.toJSONString(dto));
        assertEquals("签名认证失败", auth.auth(info).getMessage());
        AuthInfo cased = signRequest(rsa, 2, "{\"a\":1}", null);
        RequestSecurityDto casedDto = JSON.parseObject(cased.getSignInfo().getContent(), RequestSecurityDto.class);
        // uid nonces are lower-case hex, so upper-casing changes them. The test expects the
        // signature check to compare case-sensitively.
        casedDto.setSignatureNonce(casedDto.getSignatureNonce().toUpperCase());
        cased.getSignInfo().setContent(JSON.toJSONString(casedDto));
        assertEquals("签名认证失败", auth.auth(cased).getMessage());
    }
}
