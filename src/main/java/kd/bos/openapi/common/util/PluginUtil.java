/*
 * Turns the saved plugin description text into PluginInfo objects.
 */
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import kd.bos.openapi.common.model.PluginInfo;

public class PluginUtil {

    private PluginUtil() {
    }

    /**
     * 解析接口保存的插件描述（扩展项 hiddenplugin），JSON 数组或单个对象，如
     * [{"className":"a.b.MyPlugin","types":["ApiPlugin","ApiSerializerPlugin"],"originType":1}]
     */
    public static List<PluginInfo> getPluginInfo(String pluginInfo) {
        String text = pluginInfo == null ? "" : pluginInfo.trim();
        // Null or blank text gives an immutable empty list.
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        if (text.startsWith("{")) {
            // A single object is wrapped in an immutable one-element list, so callers can't add to
            // it.
            return Collections.singletonList(JSON.parseObject(text, PluginInfo.class));
        }
        // Any text not starting with "{" is parsed as an array, and fastjson throws if it isn't
        // one.
        return JSON.parseArray(text, PluginInfo.class);
    }
}
