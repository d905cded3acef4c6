/*
 * Holds the HTTP request and the request body text for the current thread. The web layer sets them
 * before handling and calls remove afterwards.
 */
package kd.bos.openapi.kcf.context;

import javax.servlet.http.HttpServletRequest;

/**
 * 当前线程正在处理的API请求：HTTP请求及已读取的请求体，由宿主的Web层在处理请求前设置
 */
public class OpenApiContext {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /**
     * Kept apart from REQUEST so the body can be set and read on its own.
     */
    private static final ThreadLocal<String> INPUT_PARAMETER = new ThreadLocal<>();

    /**
     * 已读取的请求体（请求流只能读取一次），未设置时为null
     */
    public static String getInputParameter() {
        return INPUT_PARAMETER.get();
    }

    public static void setInputParameter(String inputParameter) {
        INPUT_PARAMETER.set(inputParameter);
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    /**
     * 请求处理结束时清除
     */
    public static void remove() {
        REQUEST.remove();
        // Both are cleared together so a reused thread keeps neither value.
        INPUT_PARAMETER.remove();
    }
}
