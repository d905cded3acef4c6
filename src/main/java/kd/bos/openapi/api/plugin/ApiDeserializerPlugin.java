package kd.bos.openapi.api.plugin;

/**
 * API请求反序列化插件
 */
public class ApiDeserializerPlugin {
}
