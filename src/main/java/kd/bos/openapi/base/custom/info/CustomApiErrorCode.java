/*
 * Holds one error code of a custom API with its description. At construction the description is
 * parsed into a multi-language string, and its current-locale text is stored beside it.
 */
package kd.bos.openapi.base.custom.info;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.openapi.common.resource.AnnotationMulLangUtil;

/**
 * @Description: 自定义Api异常码
 */
public class CustomApiErrorCode implements Serializable {
    private final String code;
    private final String desc;
    // 多语种信息
    private ILocaleString descML;

    public CustomApiErrorCode(String code, String desc) {
        this.code = code;
        // 多语种信息
        this.descML = AnnotationMulLangUtil.getLocaleString(desc);
        // desc is a snapshot of the locale value taken at construction, not at the time getDesc is
        // called; getDescML keeps the full multi-language data.
        this.desc = this.descML.getLocaleValue();
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public ILocaleString getDescML() {
        return descML;
    }
}
