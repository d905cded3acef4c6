/*
 * Collects the inputs for issuing an access token: data center, tenant, third-party app, an
 * optional agent user, language and client IP.
 */
package kd.bos.openapi.security.oauth.token;

/**
 * 申请AccessToken的请求信息
 */
public class AccessTokenRequestDto {

    private String accountId;
    private String tenantId;
    /**
     * Boxed ids stay null when unset, unlike ApiIpInfoDto's primitive thirdId, which reads 0.
     */
    private Long thirdId;
    private String thirdAppNumber;
    /**
     * Boxed like BaseAuthInfoDto.agentUserId, so null is a possible value.
     */
    private Long agentUserId;
    private String lang;
    private String ip;
    /**
     * Typed as Object, so readers must cast to whatever was stored. A wrong cast fails only at the
     * reader.
     */
    private Object request;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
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

    public Long getAgentUserId() {
        return agentUserId;
    }

    public void setAgentUserId(Long agentUserId) {
        this.agentUserId = agentUserId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Object getRequest() {
        return request;
    }

    public void setRequest(Object request) {
        this.request = request;
    }
}
