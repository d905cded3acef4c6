/*
 * Reads the fields shared by request and response parameter rows (id, parent id, name, type and
 * multi-value flag) once, in the constructor, using a property prefix.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 接口参数（openapi_apilist 的请求/响应参数分录行）的公共部分
 */
public class BaseApiParamModel {

    private final Long id;

    /**
     * 上级参数行的id，0 为最外层参数
     */
    private final Long pid;

    private final String paramName;

    private final String paramType;

    private final boolean mulValue;

    /**
     * @param entry 参数分录行
     * @param prefix 分录属性名前缀：请求参数为空串，响应参数为 "resp"
     */
    protected BaseApiParamModel(DynamicObject entry, String prefix) {
        // The id and pid values are read unprefixed; only the name, type and multi-value columns
        // take the prefix.
        this.id = entry.getLong("id");
        this.pid = entry.getLong("pid");
        // With prefix "" this reads "paramname"; with "resp" it reads "respparamname".
        this.paramName = entry.getString(prefix + "paramname");
        this.paramType = entry.getString(prefix + "paramtype");
        this.mulValue = entry.getBoolean(prefix + "ismulvalue");
    }

    public Long getId() {
        return id;
    }

    public Long getPid() {
        return pid;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamType() {
        return paramType;
    }

    /**
     * Subclasses may override this; ApiRequestModel does so for operation APIs.
     */
    public boolean isMulValue() {
        return mulValue;
    }
}
