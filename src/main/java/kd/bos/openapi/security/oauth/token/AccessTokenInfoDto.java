/*
 * Wraps the platform's RefreshTokenInfo for an issued token: one mutable field, no logic, and null
 * until set.
 */
package kd.bos.openapi.security.oauth.token;

import kd.bos.service.authorize.model.RefreshTokenInfo;

/**
 * 已签发令牌的刷新令牌信息
 */
public class AccessTokenInfoDto {

    private RefreshTokenInfo refreshToken;

    public RefreshTokenInfo getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(RefreshTokenInfo refreshToken) {
        this.refreshToken = refreshToken;
    }
}
