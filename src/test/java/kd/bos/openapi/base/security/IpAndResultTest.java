/*
 * Tests app IP white lists and the shaping of API results for each auth type. IP checks run both
 * through auth.checkIP with an app number and through the data service, using the app id and login
 * IP held in RequestContext. Result tests save an app with one configuration and pass a
 * ResponseSecurityDto to resultHandle. Digest results come back signed, signature-auth results
 * come back enveloped and signed, and auth-plugin results pass through the configured Plugin. When
 * the matching switch is off, resultHandle returns the data unchanged.
 */
package kd.bos.openapi.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.impl.AuthHandleServiceFactory;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.base.util.ShaSignUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.CertificateInfo;
import kd.bos.openapi.security.model.ResponseSecurityDto;
import kd.bos.service.authorize.ApiAuthService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;

class IpAndResultTest {
    private final ApiAuthService auth = ServiceLoader.load(ApiAuthService.class).iterator().next();
    private final ApiSecurityService security = ApiSecurityFactory.getApiSecurityService();

    @BeforeEach
    void enter() {
        TestHost.enter();
    }

    private static DynamicObject ipApp(String number) {
        DynamicObject app = TestHost.newApp(number);
        app.set("nolimitip", false);
        TestHost.addRow(app, "ipentry", "fromip", "10.0.0.1", "toip", "10.0.0.20", "iptype", "0", "listtype", "0");
        TestHost.addRow(app, "ipentry", "fromip", "2001:db8::1", "toip", "2001:db8::ff", "iptype", "1", "listtype", "0");
        return TestHost.save(app);
    }

    private ApiCommonResult checkIP(String app, String ip) {
        ApiIpInfo info = new ApiIpInfo();
        info.setIp(ip);
        info.setThirdAppNumber(app);
        info.setAccountId(TestHost.ACCOUNT);
        return auth.checkIP(info);
    }

    private void assertForbidden(Runnable check) {
        // A refused IP must throw OpenApiException with HTTP_FORBIDDEN, not return a failed
        // result.
        assertEquals(ApiErrorCode.HTTP_FORBIDDEN, assertThrows(OpenApiException.class, check::run).getErrorCode());
    }

    @Test // white lists of IPv4 and IPv6 ranges, the client's own address before its proxies, "no limit", unknown app
    void checkIpByAppNumber() {
        ipApp("ip_auth");
        assertTrue(checkIP("ip_auth", "10.0.0.20").getStatus());
        // In a comma-separated forwarding list, only the first address is checked. Reversing the
        // same two addresses is therefore refused.
        assertTrue(checkIP("ip_auth", "10.0.0.7, 192.168.1.1").getStatus());
        assertForbidden(() -> checkIP("ip_auth", "192.168.1.1, 10.0.0.7"));
        // This is a differently written IPv6 address inside the range, so addresses are compared
        // by value, not as text.
        assertTrue(checkIP("ip_auth", "2001:db8:0:0::80").getStatus());
        assertForbidden(() -> checkIP("ip_auth", "10.0.0.21"));
        assertForbidden(() -> checkIP("ip_auth", "2001:db8::100"));
        assertForbidden(() -> checkIP("ip_auth", "not-an-ip"));
        // An app saved without setting nolimitip accepts any address.
        TestHost.save(TestHost.newApp("ip_nolimit"));
        assertTrue(checkIP("ip_nolimit", "8.8.8.8").getStatus());
        // With limits on and no ranges, every address is refused.
        DynamicObject none = TestHost.newApp("ip_none");
        none.set("nolimitip", false);
        TestHost.save(none);
        assertForbidden(() -> checkIP("ip_none", "10.0.0.5"));
        // An unknown app gives a failed result instead of the forbidden exception.
        assertFalse(checkIP("ip_unknown_app", "10.0.0.5").getStatus());
    }

    @Test // the client IP of the request context, through the data service
    void checkClientIpOfRequest() {
        OpenApiDataService data = OpenApiDataServiceFactory.getOpenApiDataService();
        RequestContext rc = RequestContext.get();
        // checkClientIP reads the app id and login IP from the current RequestContext, so both are
        // set before each call.
        rc.setApi3rdAppId(String.valueOf(ipApp("ip_client").getLong("id")));
        rc.setLoginIP("10.0.0.3");
        data.checkClientIP();
        rc.setLoginIP("2001:db8::2");
        data.checkClientIP();
        rc.setLoginIP("10.1.0.3");
        assertForbidden(data::checkClientIP);
        // An app id with no saved app is refused as forbidden.
        rc.setApi3rdAppId("4242424242");
        assertForbidden(data::checkClientIP);
    }

    private <T> ResponseSecurityDto<T> response(DynamicObject app, String authType, T data) {
        ResponseSecurityDto<T> dto = new ResponseSecurityDto<>();
        dto.setAccountId(TestHost.ACCOUNT);
        dto.setThirdId(app.getLong("id"));
        dto.setThirdAppNumber(app.getString("number"));
        dto.setAuthType(authType);
        dto.setUrl("/v2/result/test");
        dto.setData(data);
        return dto;
    }

    @Test // digest (2) signs the result, with the time and nonce the client checks it by, when result signing is on; other auth types pass it through
    void digestResult() {
        DynamicObject app = TestHost.newApp("result_digest");
        app.set("digestsigntype", 1);
        app.set("digestsignkey", "digest-key");
        app.set("resultsign", true);
        TestHost.save(app);
        ResponseSecurityDto<?> signed = (ResponseSecurityDto<?>) security.resultHandle(response(app, "2", "payload"));
        // The signature is the HMAC-SHA256 of the returned time stamp, nonce and the JSON form of
        // the data, joined by newlines. The string data "payload" is signed with its quotes, as
        // "\"payload\"".
        assertEquals(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "digest-key").hmacHex(
                signed.getTimestamp() + "\n" + signed.getSignatureNonce() + "\n\"payload\""), signed.getSignature());
        ResponseSecurityDto<String> plain = response(app, "1", "payload");
        // For auth type "1", resultHandle returns the bare data, not a DTO.
        assertEquals("payload", security.resultHandle(plain));
        app.set("resultsign", false);
        TestHost.save(app);
        // With result signing off, even digest results pass through unsigned.
        assertEquals("payload", security.resultHandle(response(app, "2", "payload")));
    }

    @Test // signature (5) encrypts the result in a digital envelope and signs it with the SHA256 key
    void signatureResult() throws Exception {
        DynamicObject app = TestHost.newApp("result_sign");
        app.set("signauth", true);
        app.set("signtype", 1);
        app.set("signshakey", EncrypterFactory.getEncrypter().encode("sha-key"));
        app.set("encryption", "32");
        // encryptallapi is set so the result is encrypted without listing its URL in
        // encryptapientry.
        app.set("encryptallapi", true);
        TestHost.save(app);
        CertificateInfo cert = new CertificateInfo();
        cert.setAccountId(TestHost.ACCOUNT);
        cert.setThirdId(app.getLong("id"));
        cert.setCertType("0");
        assertTrue(AuthHandleServiceFactory.getCertServiceInstance().createCert(cert));

        ResponseSecurityDto<?> dto = (ResponseSecurityDto<?>) security.resultHandle(response(app, "5", Map.of("amount", 12)));
        String bosPublicKey = security.getRsaKey(TestHost.ACCOUNT, app.getLong("id"), "5", "0").getPublicKeyBase64();
        // The response envelope opens with the BOS public key, so the random key was wrapped with
        // the matching type "0" private key.
        String randomKey = security.unSignByPublicKey(dto.getDgtlEnvlp(), bosPublicKey);
        assertEquals("{\"amount\":12}", security.decrypt(dto.getEncryptData(), "SM4", randomKey));
        String signature = dto.getSignature();
        dto.setSignature(null);
        // The signature covers the DTO serialised with its signature set to null, together with
        // its time stamp and nonce.
        String content = ShaSignUtils.getSignatureString(dto.getTimestamp(), dto.getSignatureNonce(), JSON.toJSONString(dto)).toString();
        assertEquals(ShaSignUtils.HMACSHA256StrByKey(content, "sha-key"), signature);
    }

    @Test // auth plugin (6) configured for the account hands the response to the plugin class; unconfigured, the data passes through
    void authPluginResult() {
        // Both settings name the plugin for the account: the class to load and the app number it
        // applies to.
        CommonConfigUtil.setValue(CommonConfigUtil.COMMON_CONFIG_TYPE_PLUGIN, "api_global_authplugin", Plugin.class.getName());
        CommonConfigUtil.setValue(CommonConfigUtil.COMMON_CONFIG_TYPE_PLUGIN, "api_global_pluginappid", "result_app");
        DynamicObject app = TestHost.newApp("result_plugin");
        app.set("authextplugin", true);
        TestHost.save(app);
        assertEquals("signed:ok", security.resultHandle(response(app, "6", "ok")));
        // A failed plugin result becomes an OpenApiException with HTTP_UNAUTHORIZED.
        OpenApiException e = assertThrows(OpenApiException.class, () -> security.resultHandle(response(app, "6", "fail")));
        assertEquals(ApiErrorCode.HTTP_UNAUTHORIZED, e.getErrorCode());
        ResponseSecurityDto<String> noThird = response(app, "6", "ok");
        noThird.setThirdId(null);
        // A response with no third id is rejected with Data_Invalid before the plugin is used.
        assertSame(ApiErrorCode.Data_Invalid, assertThrows(OpenApiException.class, () -> security.resultHandle(noThird)).getErrorCode());
        // Clearing the plugin class name makes resultHandle return the data unchanged again.
        CommonConfigUtil.setValue(CommonConfigUtil.COMMON_CONFIG_TYPE_PLUGIN, "api_global_authplugin", "");
        assertEquals("ok", security.resultHandle(response(app, "6", "ok")));
    }

    /** The auth plugin the host would load by its class name. */
    public static class Plugin {
        /**
         * resultHandle calls this method with the response DTO. The data "fail" yields a 401
         * failure, and anything else yields a success whose data carries the "signed:" prefix.
         */
        public ApiCommonResult<String> signAndEncrypt(ResponseSecurityDto<String> dto) {
            if ("fail".equals(dto.getData())) {
                return ApiCommonResult.getFailResult(401, "refused");
            }
            ApiCommonResult<String> result = ApiCommonResult.getSuccessResult("0", "");
            result.setData("signed:" + dto.getData());
            return result;
        }
    }
}
