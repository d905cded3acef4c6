/*
 * Encrypts and decrypts text with AES through the JDK or SM4 through Bouncy Castle, in ECB mode
 * with PKCS5 padding. It uses the UTF-8 bytes of the key text as the key and Base64 for the
 * ciphertext. Each call builds a new Cipher from algorithm and key, and failures come back as
 * OpenApiException with Data_Invalid.
 */
package kd.bos.openapi.base.security.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.openapi.base.security.encrypt.EncryptService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * AES（JDK）与SM4（Bouncy Castle）对称加解密，ECB/PKCS5Padding，密钥为随机密钥串的UTF-8字节
 */
public class EncryptServiceImpl implements EncryptService {

    /**
     * A single provider instance is passed directly to Cipher.getInstance when SM4 is requested.
     */
    private static final Provider BC = new BouncyCastleProvider();

    @Override
    public String encrypt(String content, String algorithm, String randomKey) {
        // Null text passes through as null, and no key or algorithm check is made in that case.
        if (content == null) {
            return null;
        }
        try {
            byte[] data = getCipher(algorithm, randomKey, Cipher.ENCRYPT_MODE).doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(data);
        } catch (OpenApiException e) {
            throw e;
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "EncryptServiceImpl.encrypt error:" + e.getMessage());
        }
    }

    @Override
    public String decrypt(String encryptContent, String algorithm, String randomKey) {
        if (encryptContent == null) {
            return null;
        }
        try {
            // Bad Base64 input or a wrong key surfaces as an exception that is wrapped into
            // Data_Invalid.
            byte[] data = getCipher(algorithm, randomKey, Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encryptContent));
            return new String(data, StandardCharsets.UTF_8);
        } catch (OpenApiException e) {
            throw e;
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "EncryptServiceImpl.decrypt error:" + e.getMessage());
        }
    }

    private Cipher getCipher(String algorithm, String randomKey, int mode) throws Exception {
        if (StringUtil.isEmpty(randomKey)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the encrypt key is null");
        }
        SecretKeySpec key;
        Cipher cipher;
        // The algorithm name is matched ignoring case, so "aes" and "AES" both select AES.
        if ("AES".equalsIgnoreCase(algorithm)) {
            // The key length is the byte count of the UTF-8 key text. For example, 16 ASCII
            // characters give AES-128, while a length AES does not accept fails in init and is
            // wrapped by the caller.
            key = new SecretKeySpec(randomKey.getBytes(StandardCharsets.UTF_8), "AES");
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } else if ("SM4".equalsIgnoreCase(algorithm)) {
            key = new SecretKeySpec(randomKey.getBytes(StandardCharsets.UTF_8), "SM4");
            // SM4 takes a 16-byte key, so its key text must encode to exactly 16 UTF-8 bytes.
            cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BC);
        } else {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "not support encrypt algorithm:" + algorithm);
        }
        cipher.init(mode, key);
        return cipher;
    }
}
