/*
 * Kinds of interface plugin: general, serializer and deserializer.
 */
package kd.bos.openapi.common.constant;

/**
 * 接口插件类型
 */
public enum PluginType {
    ApiPlugin,
    ApiSerializerPlugin,
    ApiDeserializerPlugin
}
