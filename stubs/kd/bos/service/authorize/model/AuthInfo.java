// Stand-in for the host platform: the credentials of one API request handed to ApiAuthService.auth; plain bean.
package kd.bos.service.authorize.model;

import java.util.Map;

public class AuthInfo {

    private String authType;

    private String accountId;

    private String tenantId;

    private String thirdAppNumber;

    private Long thirdId;

    private SignInfo signInfo;

    private String accessKey;

    private boolean commonAuth;

    private String user;

    private String userType;

    private String language;

    private JwtInfo<Map> jwtInfo;

    private String url;

    private String sense;

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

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

    public SignInfo getSignInfo() {
        return signInfo;
    }

    public void setSignInfo(SignInfo signInfo) {
        this.signInfo = signInfo;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public boolean isCommonAuth() {
        return commonAuth;
    }

    public void setCommonAuth(boolean commonAuth) {
        this.commonAuth = commonAuth;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public JwtInfo<Map> getJwtInfo() {
        return jwtInfo;
    }

    public void setJwtInfo(JwtInfo<Map> jwtInfo) {
        this.jwtInfo = jwtInfo;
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
}
