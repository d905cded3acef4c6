/*
 * Input to ApiSecurityService.signing and signingBySha256. It holds the content to sign, the time
 * and nonce that go with it, and the data center, app and auth type that identify the caller.
 */
package kd.bos.openapi.security.model;

/**
 * 加签信息
 */
public class SignInfoDto {

    private String accountId;
    /**
     * Boxed Long, the same type as the thirdId parameter of getRsaKey and getOpen3rdappsDtoBy.
     */
    private Long thirdId;
    private String thirdAppNumber;
    private String content;
    /**
     * A plain string like RequestSecurityDto's timestamp, so no format or time zone is enforced
     * here.
     */
    private String dateTime;
    private String signatureNonce;
    /**
     * Same string form as the authType argument of CertKeyUtil.getCertKey.
     */
    private String authType;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
