/*
 * OAuth2-style token response with no logic. Getter and setter names keep the underscores, so
 * bean-based serializers see properties named access_token, expires_in and so on.
 */
package kd.bos.openapi.security.model;

/**
 * OAuth2格式的令牌结果
 */
public class ApiAuthResultDto {

    private String access_token;
    /**
     * Primitive int, so it reads 0 until set, which callers cannot tell apart from an explicit
     * zero.
     */
    private int expires_in;
    private String token_type;
    /**
     * Null when no refresh token was issued or set.
     */
    private String refresh_token;
    private String language;
    private String scope;
    /**
     * Stays null unless an id token is supplied. Its lifetime is kept separately in
     * id_token_expires_in.
     */
    private String id_token;
    /**
     * Also a primitive that defaults to 0, independent of expires_in.
     */
    private int id_token_expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getId_token() {
        return id_token;
    }

    public void setId_token(String id_token) {
        this.id_token = id_token;
    }

    public int getId_token_expires_in() {
        return id_token_expires_in;
    }

    public void setId_token_expires_in(int id_token_expires_in) {
        this.id_token_expires_in = id_token_expires_in;
    }
}
