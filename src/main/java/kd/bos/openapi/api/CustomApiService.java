package kd.bos.openapi.api;

/**
 * 自定义API服务，平台按其类名分发调用（如 invokePlugin）
 */
public class CustomApiService {
}
