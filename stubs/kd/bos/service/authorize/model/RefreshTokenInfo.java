// Stand-in for the host platform: a refresh token, the access token it renews and its expiry time in ms; plain bean (JSON via Jackson).
package kd.bos.service.authorize.model;

public class RefreshTokenInfo {

    private String refreshToken;

    private String accessToken;

    private long refreshTokenExpire;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getRefreshTokenExpire() {
        return refreshTokenExpire;
    }

    public void setRefreshTokenExpire(long refreshTokenExpire) {
        this.refreshTokenExpire = refreshTokenExpire;
    }
}
