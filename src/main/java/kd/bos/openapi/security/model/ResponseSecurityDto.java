/*
 * Argument of ApiSecurityService.resultHandle. The fields fall into three groups: context (data
 * center, app, auth type, url, sense), the payload with its headers, and five security fields that
 * mirror RequestSecurityDto. The type parameter only types data. resultHandle returns Object, so
 * the handled result need not keep type T.
 */
package kd.bos.openapi.security.model;

import java.util.Map;

/**
 * 需要按认证方式处理（加签、加密）的API响应
 */
public class ResponseSecurityDto<T> {

    private String accountId;
    private Long thirdId;
    private String thirdAppNumber;
    /**
     * Same string form as the authType that CertKeyUtil.getCertKey joins with a certificate type
     * to build certMaps keys.
     */
    private String authType;
    /**
     * The kind of value Open3rdappsDto.isEncryptApi checks against its encryptApiMap keys.
     */
    private String url;
    private String sense;
    private T data;
    /**
     * Stored by reference with no copy, so the caller's map and this object share changes.
     */
    private Map<String, String> headers;
    /**
     * Signature, nonce, timestamp, ciphertext and envelope are the same five strings as in
     * RequestSecurityDto. Each stays null until set.
     */
    private String signature;
    private String signatureNonce;
    private String timestamp;
    private String encryptData;
    private String dgtlEnvlp;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Long getThirdId() {
        return thirdId;
    }

    public void setThirdId(Long thirdId) {
        this.thirdId = thirdId;
    }

    public String getThirdAppNumber() {
        return thirdAppNumber;
    }

    public void setThirdAppNumber(String thirdAppNumber) {
        this.thirdAppNumber = thirdAppNumber;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSense() {
        return sense;
    }

    public void setSense(String sense) {
        this.sense = sense;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getEncryptData() {
        return encryptData;
    }

    public void setEncryptData(String encryptData) {
        this.encryptData = encryptData;
    }

    public String getDgtlEnvlp() {
        return dgtlEnvlp;
    }

    public void setDgtlEnvlp(String dgtlEnvlp) {
        this.dgtlEnvlp = dgtlEnvlp;
    }
}
