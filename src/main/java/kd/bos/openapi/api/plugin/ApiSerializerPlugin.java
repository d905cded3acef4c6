package kd.bos.openapi.api.plugin;

/**
 * API响应序列化插件
 */
public class ApiSerializerPlugin {
}
