/*
 * Carries the security fields of a signed request as strings exactly as received. No parsing or
 * validation happens here.
 */
package kd.bos.openapi.security.model;

/**
 * 签名认证的请求报文：签名、时间戳、随机数、数字信封和加密数据
 */
public class RequestSecurityDto {

    private String signature;
    /**
     * Kept as text, so its format is checked only by code that reads it.
     */
    private String timestamp;
    private String signatureNonce;
    /**
     * Paired with encryptData the same way EncryptInfo pairs its two fields: the envelope holds
     * the encrypted symmetric key for that payload.
     */
    private String dgtlEnvlp;
    private String encryptData;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getDgtlEnvlp() {
        return dgtlEnvlp;
    }

    public void setDgtlEnvlp(String dgtlEnvlp) {
        this.dgtlEnvlp = dgtlEnvlp;
    }

    public String getEncryptData() {
        return encryptData;
    }

    public void setEncryptData(String encryptData) {
        this.encryptData = encryptData;
    }
}
