// Stand-in for the host platform: RSA keys and RSA/ECB/PKCS1Padding en-/decryption in blocks; JDK crypto, Base64 text.
package kd.bos.encrypt.impl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAEncrypterUtil {

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    public static KeyPair genKeyPair(int keySize) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize);
        return generator.generateKeyPair();
    }

    /** X.509 (SubjectPublicKeyInfo) key in Base64. */
    public static PublicKey getPublicKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    /** PKCS#8 key in Base64. */
    public static PrivateKey getPrivateKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    public static String encrypt(String content, PublicKey key) throws GeneralSecurityException {
        return encryptWith(content, key);
    }

    public static String encrypt(String content, PrivateKey key) throws GeneralSecurityException {
        return encryptWith(content, key);
    }

    public static String decrypt(String content, PublicKey key) throws GeneralSecurityException {
        return decryptWith(content, key);
    }

    public static String decrypt(String content, PrivateKey key) throws GeneralSecurityException {
        return decryptWith(content, key);
    }

    /** UTF-8 content in blocks of (key bytes - 11), result in Base64. */
    private static String encryptWith(String content, Key key) throws GeneralSecurityException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        byte[] out = run(Cipher.ENCRYPT_MODE, key, data, keyBytes(key) - 11);
        return Base64.getEncoder().encodeToString(out);
    }

    /** Base64 content in blocks of the key size, result read as UTF-8. */
    private static String decryptWith(String content, Key key) throws GeneralSecurityException {
        byte[] data = Base64.getMimeDecoder().decode(content);
        return new String(run(Cipher.DECRYPT_MODE, key, data, keyBytes(key)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, Key key, byte[] data, int block) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) {
            out.writeBytes(cipher.doFinal(data, off, Math.min(block, data.length - off)));
        }
        return out.toByteArray();
    }

    private static int keyBytes(Key key) {
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }
}
