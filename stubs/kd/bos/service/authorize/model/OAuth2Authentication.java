// Stand-in for the host platform: what an access token grants (account, app, agent user, tokens); plain bean, stored as JSON via Jackson.
package kd.bos.service.authorize.model;

public class OAuth2Authentication {

    private String accountId;

    private Long agentUserId;

    private String thirdAppNumber;

    private Long thirdId;

    private AccessTokenInfo token;

    private AccessTokenInfo idToken;

    private RefreshTokenInfo refreshTokenInfo;

    private String responseType;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Long getAgentUserId() {
        return agentUserId;
    }

    public void setAgentUserId(Long agentUserId) {
        this.agentUserId = agentUserId;
    }

    public String getThirdAppNumber() {
        return thirdAppNumber;
    }

    public void setThirdAppNumber(String thirdAppNumber) {
        this.thirdAppNumber = thirdAppNumber;
    }

    public Long getThirdId() {
        return thirdId;
    }

    public void setThirdId(Long thirdId) {
        this.thirdId = thirdId;
    }

    public AccessTokenInfo getToken() {
        return token;
    }

    public void setToken(AccessTokenInfo token) {
        this.token = token;
    }

    public AccessTokenInfo getIdToken() {
        return idToken;
    }

    public void setIdToken(AccessTokenInfo idToken) {
        this.idToken = idToken;
    }

    public RefreshTokenInfo getRefreshTokenInfo() {
        return refreshTokenInfo;
    }

    public void setRefreshTokenInfo(RefreshTokenInfo refreshTokenInfo) {
        this.refreshTokenInfo = refreshTokenInfo;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }
}
