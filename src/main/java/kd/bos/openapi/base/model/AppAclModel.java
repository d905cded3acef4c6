/*
 * Holds the access rule of the runtime app that owns an API: its name and whether its APIs may be
 * called. It implements Serializable so that it can be cached.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

/**
 * 接口所属运行时应用（业务应用）的访问规则
 */
public class AppAclModel implements Serializable {

    /**
     * Name of the runtime app this rule is for.
     */
    private String appName;

    /**
     * 应用是否允许其接口被访问
     */
    private boolean enable;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
