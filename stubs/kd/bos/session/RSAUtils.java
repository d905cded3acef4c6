// Stand-in for the host platform: RSA keys from Base64 text (PKCS#8 private, X.509 public); hands on to RSAEncrypterUtil (JDK).
package kd.bos.session;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import kd.bos.encrypt.impl.RSAEncrypterUtil;

public class RSAUtils {

    public static PrivateKey getPrivateKeyBase64(String key) {
        try {
            return RSAEncrypterUtil.getPrivateKey(key);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid RSA private key: " + e.getMessage(), e);
        }
    }

    public static PublicKey getPublicKeyBase64(String key) {
        try {
            return RSAEncrypterUtil.getPublicKey(key);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid RSA public key: " + e.getMessage(), e);
        }
    }
}
