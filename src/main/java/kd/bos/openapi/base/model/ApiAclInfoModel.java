/*
 * Carries the access rule of one API as read from openapi_apilist: its id, URL, owning app, enable
 * flag, anonymous access and whether only third-party app authorization is allowed. It implements
 * Serializable so that instances can be cached.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

/**
 * 接口的访问规则（取自 openapi_apilist）
 */
public class ApiAclInfoModel implements Serializable {

    /**
     * 接口id（openapi_apilist.id）
     */
    private String apiServiceId;

    /**
     * The URL under which the API is reached.
     */
    private String url;

    /**
     * 接口所属运行时应用的编码（appid.number）
     */
    private String appId;

    /**
     * Whether the API itself may be called.
     */
    private boolean enable;

    /**
     * 是否允许匿名访问
     */
    private boolean anonymous;

    /**
     * 是否只允许第三方应用授权访问
     */
    private boolean onlyThirdAppAuth;

    public String getApiServiceId() {
        return apiServiceId;
    }

    public void setApiServiceId(String apiServiceId) {
        this.apiServiceId = apiServiceId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isOnlyThirdAppAuth() {
        return onlyThirdAppAuth;
    }

    public void setOnlyThirdAppAuth(boolean onlyThirdAppAuth) {
        this.onlyThirdAppAuth = onlyThirdAppAuth;
    }
}
