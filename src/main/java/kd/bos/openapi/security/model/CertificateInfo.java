/*
 * Holds one certificate of a third-party app: its key pair as Base64 strings, validity dates and
 * status, plus the request parameters used when creating one. startDate, endDate and status have
 * no setters, so only the six-argument constructor fills them. The no-argument constructor leaves
 * them null.
 */
package kd.bos.openapi.security.model;

import java.util.Date;

/**
 * 第三方应用的证书（RSA密钥对，Base64，存储时已编码）及创建证书的参数
 */
public class CertificateInfo {

    private String accountId;
    private Long thirdId;
    private String certType;
    /** 已有同类型证书时是否失效旧证书并新建 */
    private boolean createNew;
    /**
     * Primitive, so it reads 0 when never set.
     */
    private long modifierid;
    private String publicKeyBase64;
    private String privateKeyBase64;
    private Date startDate;
    private Date endDate;
    private String status;

    public CertificateInfo() {
    }

    /**
     * Parameter order is private key first, then public key. accountId, thirdId, createNew and
     * modifierid keep their defaults (null, null, false, 0).
     */
    public CertificateInfo(String privateKey, String publicKey, String certType, Date startDate, Date endDate,
            String status) {
        // The key strings are stored exactly as passed. No Base64 encoding or checking happens
        // here.
        this.privateKeyBase64 = privateKey;
        this.publicKeyBase64 = publicKey;
        this.certType = certType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
    }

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

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public boolean isCreateNew() {
        return createNew;
    }

    public void setCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    public long getModifierid() {
        return modifierid;
    }

    public void setModifierid(long modifierid) {
        this.modifierid = modifierid;
    }

    public String getPublicKeyBase64() {
        return publicKeyBase64;
    }

    public void setPublicKeyBase64(String publicKeyBase64) {
        this.publicKeyBase64 = publicKeyBase64;
    }

    public String getPrivateKeyBase64() {
        return privateKeyBase64;
    }

    public void setPrivateKeyBase64(String privateKeyBase64) {
        this.privateKeyBase64 = privateKeyBase64;
    }

    /**
     * Returns the stored Date reference itself, so a caller that mutates it changes this object
     * too.
     */
    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getStatus() {
        return status;
    }
}
