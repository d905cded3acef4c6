/*
 * Tests certificate storage and the crypto operations of ApiSecurityService without going through
 * request authentication. Certificates are created per app and per type through CertService and
 * read back with findCert, getRsaKey and a direct count query. Keys from generateKey, or from
 * stored certificates, drive RSA sign and unsign in both directions and the AES and SM4
 * digital-envelope round trips. The last test checks that signing with an app's digest key equals
 * an HMAC-SHA256 computed directly.
 */
package kd.bos.openapi.base.security;

import static org.junit.jupiter.api.Assertions.*;

import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.impl.AuthHandleServiceFactory;
import kd.bos.openapi.base.security.cert.CertService;
import kd.bos.openapi.base.security.cert.impl.CertServiceImpl;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.CertificateInfo;
import kd.bos.openapi.security.model.EncryptInfo;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.session.RSAUtils;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CryptoCertTest {

    private final ApiSecurityService sec = ApiSecurityFactory.getApiSecurityService();
    private final CertService certs = AuthHandleServiceFactory.getCertServiceInstance();

    @BeforeEach
    void enter() {
        TestHost.enter();
    }

    /**
     * createNew decides whether createCert replaces an existing certificate of the same type or
     * keeps it.
     */
    private static CertificateInfo certInfo(long thirdId, String type, boolean createNew) {
        CertificateInfo info = new CertificateInfo();
        info.setAccountId(TestHost.ACCOUNT);
        info.setThirdId(thirdId);
        info.setCertType(type);
        info.setCreateNew(createNew);
        info.setModifierid(1L);
        return info;
    }

    private static long newAppId(String number) {
        return TestHost.save(TestHost.newApp(number)).getLong("id");
    }

    // createCert/checkCertExits/findCert, keep vs. renew (createNew), one certificate a type, generateKey pair works (2048 bits), missing type.
    @Test
    void certificatesAreCreatedFoundAndRenewed() {
        long id = newAppId("crypto_cert");
        // checkCertExits reports false before creation, and stays false for a type never created
        // for this app.
        assertFalse(certs.checkCertExits(TestHost.ACCOUNT, "0", id));
        assertTrue(certs.createCert(certInfo(id, "0", false)));
        assertTrue(certs.checkCertExits(TestHost.ACCOUNT, "0", id));
        assertFalse(certs.checkCertExits(TestHost.ACCOUNT, "2", id));
        CertificateInfo first = certs.findCert(certInfo(id, "0", false));
        // Private keys are stored encrypted, as the encrypter itself reports.
        assertTrue(EncrypterFactory.getEncrypter().isEncrypted(first.getPrivateKeyBase64()));
        assertTrue(certs.createCert(certInfo(id, "0", false)));
        // A second createCert without createNew keeps the first key pair, so the public key is
        // unchanged.
        assertEquals(first.getPublicKeyBase64(), certs.findCert(certInfo(id, "0", false)).getPublicKeyBase64());
        assertTrue(certs.createCert(certInfo(id, "0", true)));
        // With createNew set, a fresh key pair replaces the old one.
        assertNotEquals(first.getPublicKeyBase64(), certs.findCert(certInfo(id, "0", false)).getPublicKeyBase64());
        assertTrue(certs.createCert(certInfo(id, "1", false)));
        assertTrue(certs.createCert(certInfo(id, "1", false)));
        // Creating type "1" twice must leave exactly one active ('A') use row for the app and
        // type. For example, two calls give a count of 1, not 2.
        assertEquals(1, (int) DB.query(DBRoute.basedata, "select count(*) from t_open_certificate_use where fthirdid = "
                + id + " and fcertificatetype = '1' and fstatus = 'A'", rs -> rs.next() ? rs.getInt(1) : 0));
        // generateKey is reached only through the implementation class, and it returns Base64 keys
        // under "privateKey" and "publicKey".
        Map<String, String> pair = ((CertServiceImpl) certs).generateKey();
        assertEquals("x", sec.unSignByPublicKey(sec.signByPrivateKey("x", pair.get("privateKey")), pair.get("publicKey")));
        assertEquals(2048, ((RSAPublicKey) RSAUtils.getPublicKeyBase64(pair.get("publicKey"))).getModulus().bitLength());
        // An empty certificate type is rejected with Data_Invalid instead of producing a
        // certificate.
        OpenApiException e = assertThrows(OpenApiException.class, () -> certs.createCert(certInfo(id, "", false)));
        assertEquals(ApiErrorCode.Data_Invalid, e.getErrorCode());
    }

    // getRsaKey of an app, RSA sign/unsign both ways with stored (encoded) keys, wrong key, disabled app, getOpen3rdappsDtoBy.
    @Test
    void rsaKeysOfAppSignAndUnsign() {
        long id = newAppId("crypto_rsa");
        certs.createCert(certInfo(id, "1", false));
        // Auth type "5" with certificate type "1" returns the same public key that findCert stores
        // for this app.
        CertificateInfo cert = sec.getRsaKey(TestHost.ACCOUNT, id, "5", "1");
        assertEquals(certs.findCert(certInfo(id, "1", false)).getPublicKeyBase64(), cert.getPublicKeyBase64());
        String pub = cert.getPublicKeyBase64();
        String pri = cert.getPrivateKeyBase64();
        assertEquals("hello", sec.unSignByPrivateKey(sec.signByPublicKey("hello", pub), pri));
        assertEquals("hello", sec.unSignByPublicKey(sec.signByPrivateKey("hello", pri), pub));
        String other = ((CertServiceImpl) certs).generateKey().get("privateKey");
        // Decrypting with a private key from another pair must throw, not return a wrong plain
        // text.
        assertThrows(OpenApiException.class, () -> sec.unSignByPrivateKey(sec.signByPublicKey("hello", pub), other));
        // No type "2" certificate exists for this app, so getRsaKey returns null instead of
        // throwing.
        assertNull(sec.getRsaKey(TestHost.ACCOUNT, id, "3", "2"));
        DynamicObject off = TestHost.newApp("crypto_rsa_off");
        off.set("enable", "0");
        long offId = TestHost.save(off).getLong("id");
        // The app DTO can be looked up even while the app is disabled. getRsaKey for the same app
        // throws instead.
        assertEquals("crypto_rsa_off", sec.getOpen3rdappsDtoBy(TestHost.ACCOUNT, offId).getNumber());
        assertThrows(OpenApiException.class, () -> sec.getRsaKey(TestHost.ACCOUNT, offId, "5", "1"));
        assertThrows(OpenApiException.class, () -> sec.getOpen3rdappsDtoBy(TestHost.ACCOUNT, null));
    }

    // AES and SM4 round trips through the digital envelope; wrong key, both keys, unknown algorithm fail.
    @Test
    void encryptWithDigitalEnvelopeAndWrongKeys() {
        Map<String, String> pair = ((CertServiceImpl) certs).generateKey();
        for (String alg : new String[]{"AES", "SM4"}) {
            // encrypt makes a random data key, encrypts the text with it, and wraps the key with
            // the public key into the envelope. Unwrapping with the private key recovers the key
            // for decrypt.
            EncryptInfo info = sec.encrypt("{\"a\":\"数据\"}", alg, pair.get("publicKey"), null);
            String randomKey = sec.unSignByPrivateKey(info.getDgtlEnvlp(), pair.get("privateKey"));
            assertEquals("{\"a\":\"数据\"}", sec.decrypt(info.getEncryptInfo(), alg, randomKey));
            // A fixed 16-character key checks the symmetric cipher on its own, apart from the
            // envelope.
            String fixed = ApiSecurityFactory.getEncryptService().encrypt("secret text", alg, "1234567890abcdef");
            assertEquals("secret text", sec.decrypt(fixed, alg, "1234567890abcdef"));
            OpenApiException e = assertThrows(OpenApiException.class, () -> sec.decrypt(fixed, alg, "fedcba0987654321"));
            assertEquals(ApiErrorCode.Data_Invalid, e.getErrorCode());
        }
        // Supplying both a public and a private key to encrypt is refused with
        // HTTP_INTERNAL_ERROR.
        OpenApiException both = assertThrows(OpenApiException.class,
                () -> sec.encrypt("x", "AES", pair.get("publicKey"), pair.get("privateKey")));
        assertEquals(ApiErrorCode.HTTP_INTERNAL_ERROR, both.getErrorCode());
        // An algorithm other than AES or SM4 is refused.
        assertThrows(OpenApiException.class, () -> sec.decrypt("AAAA", "DES", "1234567890abcdef"));
    }

    // Signing with the app digest key and signingBySha256 give the HMAC-SHA256; unsupported sign type.
    @Test
    void signingByAppDigestKey() {
        DynamicObject app = TestHost.newApp("crypto_sign");
        app.set("digestsigntype", 1);
        app.set("digestsignkey", EncrypterFactory.getEncrypter().encode("digest-key"));
        TestHost.save(app);
        SignInfoDto dto = new SignInfoDto();
        dto.setAccountId(TestHost.ACCOUNT);
        dto.setThirdAppNumber("crypto_sign");
        dto.setDateTime("2024-01-02 03:04:05");
        dto.setSignatureNonce("n1");
        dto.setContent("{\"k\":1}");
        // The expected value is the HMAC-SHA256 of date time, nonce and content joined by
        // newlines, keyed with the raw digest key. For example: "2024-01-02
        // 03:04:05\nn1\n{\"k\":1}".
        String expected = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "digest-key")
                .hmacHex("2024-01-02 03:04:05\nn1\n{\"k\":1}");
        assertEquals(expected, sec.signing(dto));
        // signingBySha256 with the same key gives the same value as signing, which looks the key
        // up from the app.
        assertEquals(expected, sec.signingBySha256("digest-key", dto));
        // Digest sign type 2 is not supported by signing and throws.
        app.set("digestsigntype", 2);
        TestHost.save(app);
        assertThrows(OpenApiException.class, () -> sec.signing(dto));
    }
}
