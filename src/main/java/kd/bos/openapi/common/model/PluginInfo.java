/*
 * Bean for one plugin entry, filled by PluginUtil when it parses the saved JSON. setTypes turns
 * null into a new empty list, and the field starts as an empty list, so getTypes never returns
 * null.
 */
package kd.bos.openapi.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.constant.PluginType;

/**
 * 接口插件描述：插件类、实现的插件类型和来源类型
 */
public class PluginInfo {

    private String className;

    private List<PluginType> types = new ArrayList<>();

    /**
     * Boxed Integer, so it stays null when the JSON has no originType.
     */
    private Integer originType;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Returns the live list, so changes made by a caller change this model.
     */
    public List<PluginType> getTypes() {
        return types;
    }

    public void setTypes(List<PluginType> types) {
        this.types = types == null ? new ArrayList<>() : types;
    }

    public Integer getOriginType() {
        return originType;
    }

    public void setOriginType(Integer originType) {
        this.originType = originType;
    }
}
