/*
 * Interface version values, plus the field name under which the version is stored.
 */
package kd.bos.openapi.common.constant;

/**
 * 接口版本，VERSION 为 API 列表实体的版本字段名
 */
public enum Version {
    TWO("2");

    public static final String VERSION = "version";

    private final String ver;

    Version(String ver) {
        this.ver = ver;
    }

    public String getVer() {
        return ver;
    }
}
