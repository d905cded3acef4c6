/*
 * Decrypts stored secrets through the platform encrypter.
 */
package kd.bos.openapi.common.util;

import kd.bos.encrypt.EncrypterFactory;

public class EncryptUtil {

    private EncryptUtil() {
    }

    /**
     * 解密加密保存的密钥；未加密的原样返回
     */
    public static String decode(String text) {
        // Null or empty text is returned without calling the encrypter.
        if (StringUtil.isEmpty(text) || !EncrypterFactory.getEncrypter().isEncrypted(text)) {
            return text;
        }
        return EncrypterFactory.getEncrypter().decode(text);
    }
}
