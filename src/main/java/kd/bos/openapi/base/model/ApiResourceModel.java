/*
 * Wraps one resource row of a script API, reading its alias, category name and reference once when
 * constructed and exposing them read-only.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 脚本接口引用的资源（openapi_apilist.resourceentity 的一行）
 */
public class ApiResourceModel {

    /**
     * 资源在脚本中的变量名
     */
    private final String resAlias;

    /**
     * 资源类别，ResourceCategory 的名称
     */
    private final String resCategory;

    /**
     * 资源引用（如业务对象或连接的标识）
     */
    private final String resRef;

    /**
     * All three values are read when the object is built, so later edits to the row are not
     * reflected here.
     */
    public ApiResourceModel(DynamicObject entry) {
        this.resAlias = entry.getString("resalias");
        this.resCategory = entry.getString("rescategory");
        this.resRef = entry.getString("resref");
    }

    public String getResAlias() {
        return resAlias;
    }

    public String getResCategory() {
        return resCategory;
    }

    public String getResRef() {
        return resRef;
    }
}
