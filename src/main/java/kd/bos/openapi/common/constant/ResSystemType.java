/*
 * Module names passed as the last argument of ResManager.loadKDString; for example, BASE gives
 * "bos-open-base".
 */
package kd.bos.openapi.common.constant;

/**
 * 多语言资源所属模块
 */
public enum ResSystemType {
    BASE("bos-open-base"),
    ACTION("bos-open-action"),
    KCF("bos-open-kcf");

    private final String type;

    ResSystemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
