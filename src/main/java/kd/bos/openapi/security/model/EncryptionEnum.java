/*
 * Maps a third-party app's encryption code to a symmetric algorithm name.
 */
package kd.bos.openapi.security.model;

/**
 * 报文加密方式：编码（第三方应用加密策略的编码）与对称加密算法名
 */
public enum EncryptionEnum {

    AES("31", "AES"),

    SM4("32", "SM4");

    private final String code;
    private final String algorithm;

    EncryptionEnum(String code, String algorithm) {
        this.code = code;
        this.algorithm = algorithm;
    }

    /**
     * 按编码（或算法名）取加密算法名，未知时为默认的AES
     */
    public static String getEncryption(String encryption) {
        for (EncryptionEnum value : values()) {
            // Code match is exact and name match ignores case: "32" and "sm4" both give SM4. A
            // null input matches neither.
            if (value.code.equals(encryption) || value.algorithm.equalsIgnoreCase(encryption)) {
                return value.algorithm;
            }
        }
        // Any unmatched input, including null, falls back to AES.
        return AES.algorithm;
    }
}
