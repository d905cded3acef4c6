/*
 * Plain holder with no logic. Booleans default to false and the Long ids to null until set.
 */
package kd.bos.openapi.security.model;

/**
 * 按accessKey查到的第三方应用认证信息
 */
public class BaseAuthInfoDto {

    private boolean basicAuth;
    /**
     * Its bean getter is isStatus. It is false when never set.
     */
    private boolean status;
    private Long thirdId;
    private String thirdNumber;
    /**
     * Boxed, so null is a possible value, distinct from any real user id.
     */
    private Long agentUserId;

    public boolean isBasicAuth() {
        return basicAuth;
    }

    public void setBasicAuth(boolean basicAuth) {
        this.basicAuth = basicAuth;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Long getThirdId() {
        return thirdId;
    }

    public void setThirdId(Long thirdId) {
        this.thirdId = thirdId;
    }

    public String getThirdNumber() {
        return thirdNumber;
    }

    public void setThirdNumber(String thirdNumber) {
        this.thirdNumber = thirdNumber;
    }

    public Long getAgentUserId() {
        return agentUserId;
    }

    public void setAgentUserId(Long agentUserId) {
        this.agentUserId = agentUserId;
    }
}
