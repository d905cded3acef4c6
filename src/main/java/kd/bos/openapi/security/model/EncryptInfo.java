/*
 * Pairs a ciphertext with its digital envelope, the encrypted symmetric key.
 * ApiSecurityService.encrypt returns this type.
 */
package kd.bos.openapi.security.model;

/**
 * 加密结果：密文与数字信封（加密后的对称密钥）
 */
public class EncryptInfo {

    private String encryptInfo;
    private String dgtlEnvlp;

    /**
     * Factory that sets both fields at once. Null arguments are stored unchanged.
     */
    public static EncryptInfo valueOf(String encryptInfo, String dgtlEnvlp) {
        EncryptInfo info = new EncryptInfo();
        info.setEncryptInfo(encryptInfo);
        info.setDgtlEnvlp(dgtlEnvlp);
        return info;
    }

    public String getEncryptInfo() {
        return encryptInfo;
    }

    public void setEncryptInfo(String encryptInfo) {
        this.encryptInfo = encryptInfo;
    }

    public String getDgtlEnvlp() {
        return dgtlEnvlp;
    }

    public void setDgtlEnvlp(String dgtlEnvlp) {
        this.dgtlEnvlp = dgtlEnvlp;
    }
}
