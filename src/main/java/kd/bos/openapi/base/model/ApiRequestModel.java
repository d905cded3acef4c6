/*
 * Models one request parameter row, reading unprefixed property names. For operation APIs it
 * derives the multi-value flag from the parameter type instead of the stored flag.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.DataType;

/**
 * 请求参数（openapi_apilist.bodyentryentity 的一行）
 */
public class ApiRequestModel extends BaseApiParamModel {

    /**
     * Computed once in the constructor, so the override below never needs the service type again.
     */
    private final boolean operation;

    public ApiRequestModel(DynamicObject entry, ApiServiceType apiServiceType) {
        super(entry, "");
        this.operation = ApiServiceType.OPERATION == apiServiceType;
    }

    /**
     * 操作类接口的参数由类型决定是否多值（分录或数组），其它接口按参数定义的多值标识
     */
    @Override
    public boolean isMulValue() {
        if (operation) {
            // For example, an operation parameter of type ENTRIES, or an array type, counts as
            // multi-valued even when the row's ismulvalue is false.
            return DataType.ENTRIES.type().equals(getParamType()) || DataType.isArray(getParamType());
        }
        return super.isMulValue();
    }
}
