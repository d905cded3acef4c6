// Stand-in for the host platform: an access token issued by the platform's token service (token, type, expiry time in ms); plain bean.
package kd.bos.service.authorize.model;

public class AccessTokenInfo {

    private String token;

    private String tokenType;

    private long expires;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }
}
