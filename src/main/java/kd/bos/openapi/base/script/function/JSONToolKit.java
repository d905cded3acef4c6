/*
 * Exposes fastjson serialization and parsing to scripts under the name JSONToolKit.
 */
package kd.bos.openapi.base.script.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.isc.util.script.core.Identifier;

/**
 * 脚本中的JSON处理（fastjson），序列化选项用注册的 FJ_ 常量：JSONToolKit.toJSONString(obj, FJ_WriteMapNullValue)
 */
public class JSONToolKit implements Identifier {

    @Override
    public String name() {
        return "JSONToolKit";
    }

    public String toJSONString(Object obj, SerializerFeature... features) {
        // With no features passed, fastjson's default output is used.
        return JSON.toJSONString(obj, features);
    }

    public Object parse(String text) {
        return JSON.parse(text);
    }
}
