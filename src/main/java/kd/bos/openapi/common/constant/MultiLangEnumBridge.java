/*
 * Keeps the arguments for ResManager.loadKDString and resolves the text only when loadKDString is
 * called, not when the object is built.
 */
package kd.bos.openapi.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言标题：取值时按当前语言加载资源
 */
public class MultiLangEnumBridge {

    private final String text;

    private final String resourceId;

    private final String systemType;

    public MultiLangEnumBridge(String text, String resourceId, String systemType) {
        this.text = text;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, systemType);
    }
}
