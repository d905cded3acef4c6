/*
 * Token check result that ApiTokenService.verifyToken wraps in ApiCommonResult.
 */
package kd.bos.openapi.security.oauth.token;

/**
 * 令牌校验结果
 */
public class ApiAuthVerifyResultDto {

    private int expires_in;
    /**
     * Defaults to false, so an unfilled result reads as inactive.
     */
    private boolean active;
    private String scope;

    public int getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
