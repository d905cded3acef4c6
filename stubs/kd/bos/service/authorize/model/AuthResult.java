// Stand-in for the host platform: the outcome of ApiAuthService.auth (status, message, app, agent user, user info, data); plain bean.
package kd.bos.service.authorize.model;

import java.util.Map;

public class AuthResult {

    private boolean status;

    private String message;

    private Long thirdId;

    private String thirdAppNumber;

    private Long agentUserId;

    private Map userInfo;

    private String data;

    private String authType;

    /** A failed result with that message. */
    public static AuthResult fail(String message) {
        AuthResult result = new AuthResult();
        result.setStatus(false);
        result.setMessage(message);
        return result;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public Map getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Map userInfo) {
        this.userInfo = userInfo;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
