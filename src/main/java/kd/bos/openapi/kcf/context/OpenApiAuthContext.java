/*
 * Holds, for the current thread, the data of one token request. getContext creates it on first use
 * and remove drops it at the end of the request. Worker threads are reused, so without remove the
 * next request on that thread would see the old maps, IP and tenant. The tenant falls back to the
 * tenant of the current request's data center.
 */
package kd.bos.openapi.kcf.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

/**
 * 当前线程的认证请求（获取/刷新/校验/撤回令牌）上下文，由宿主的Web层填充
 */
public class OpenApiAuthContext {

    /**
     * One instance per thread; nothing here clears it except remove.
     */
    private static final ThreadLocal<OpenApiAuthContext> CONTEXT = new ThreadLocal<>();

    /** 请求参数，"Request.Arg0" 为请求体的Map */
    private final Map<String, Object> contextMap = new HashMap<>();
    private final Map<String, Object> headers = new HashMap<>();
    /**
     * Typed Object, so the caller's request can be of any type.
     */
    private Object request;
    private String tenantId;
    /** 客户端IP，经代理时为逗号分隔的多个IP */
    private String ip;

    /**
     * 当前线程的上下文，没有时新建
     */
    public static OpenApiAuthContext getContext() {
        OpenApiAuthContext context = CONTEXT.get();
        if (context == null) {
            context = new OpenApiAuthContext();
            CONTEXT.set(context);
        }
        return context;
    }

    /**
     * 请求处理结束时清除
     */
    public static void remove() {
        CONTEXT.remove();
    }

    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public Object getRequest() {
        return request;
    }

    public void setRequest(Object request) {
        this.request = request;
    }

    /**
     * 租户，未设置时取当前数据中心的租户
     */
    public String getTenantId() {
        // With no tenant set, the tenant comes from the account; getCurrentCenter runs twice, so
        // the account is looked up twice.
        if (tenantId == null && getCurrentCenter() != null) {
            return getCurrentCenter().getTenantId();
        }
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * 当前数据中心：当前请求上下文的数据中心，没有时为null
     */
    public Account getCurrentCenter() {
        RequestContext requestContext = RequestContext.get();
        // Returns null when there is no request context or it has no account id.
        if (requestContext == null || requestContext.getAccountId() == null) {
            return null;
        }
        return AccountUtils.getAccountById(requestContext.getAccountId());
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
