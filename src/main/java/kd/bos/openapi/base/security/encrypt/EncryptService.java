/*
 * Contract for symmetric encryption by algorithm name and key text, with the ciphertext carried as
 * Base64.
 */
package kd.bos.openapi.base.security.encrypt;

/**
 * 对称加解密，密文为Base64文本
 */
public interface EncryptService {

    String encrypt(String content, String algorithm, String randomKey);

    String decrypt(String encryptContent, String algorithm, String randomKey);
}
