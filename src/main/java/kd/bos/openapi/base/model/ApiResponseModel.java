/*
 * Models one response parameter row, reading properties prefixed with "resp". It also records the
 * mapped business-object property and the property's data model.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.ApiServiceType;

/**
 * 响应参数（openapi_apilist.respentryentity 的一行）
 */
public class ApiResponseModel extends BaseApiParamModel {

    /**
     * 参数对应的业务对象属性，如 entryentity.subentryentity.qty；自定义接口不查询业务对象，为空串
     */
    private final String propName;

    /**
     * 属性的数据模型（属性类型名，如 MulBasedataProp、EntryProp）
     */
    private final String dataModel;

    public ApiResponseModel(DynamicObject entry, ApiServiceType apiServiceType) {
        // The "resp" prefix makes the base class read respparamname, respparamtype and
        // respismulvalue.
        super(entry, "resp");
        boolean custom = ApiServiceType.CUSTOM == apiServiceType || ApiServiceType.CUSTSERVLET == apiServiceType;
        String objPropName = entry.getString("respobjpropname");
        // For CUSTOM or CUSTSERVLET services, or when respobjpropname is null, propName is "", so
        // callers never get null here.
        this.propName = custom || objPropName == null ? "" : objPropName;
        this.dataModel = entry.getString("resp_data_model");
    }

    public String getPropName() {
        return propName;
    }

    public String getDataModel() {
        return dataModel;
    }
}
