/*
 * Describes one request header of a custom API: its name, description and example. The description
 * and example are each parsed into a multi-language string at construction, and their
 * current-locale text is kept as plain strings. There are no setters, so the values are fixed once
 * the object is built.
 */
package kd.bos.openapi.base.custom.info;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.openapi.common.resource.AnnotationMulLangUtil;

/**
 * @Description: 自定义api头信息
 */
public class CustomApiHeader implements Serializable {
    private String name;
    private String desc;
    // 描述 多语种信息
    private ILocaleString descML;
    private String example;
    // 示例 多语种信息
    private ILocaleString exampleML;

    public CustomApiHeader(String name, String desc, String example) {
        this.name = name;
        // 描述 多语种信息
        this.descML = AnnotationMulLangUtil.getLocaleString(desc);
        // desc and example are fixed at the locale in effect during construction; getDescML and
        // getExampleML return the full multi-language values.
        this.desc = this.descML.getLocaleValue();
        // 示例 多语种信息
        this.exampleML = AnnotationMulLangUtil.getLocaleString(example);
        this.example = this.exampleML.getLocaleValue();
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
    public ILocaleString getDescML() {
        return descML;
    }

    public String getExample() {
        return example;
    }
    public ILocaleString getExampleML() {
        return exampleML;
    }
}
