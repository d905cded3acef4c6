/*
 * Reads per-tenant system properties.
 */
package kd.bos.openapi.common.util;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

/**
 * 租户的配置项（系统属性）
 */
public class McConfigUtil {

    /**
     * 是否输出安全认证的详细日志
     */
    private static final String KEY_SECURITY_LOG = "openapi.security.log.open";

    private McConfigUtil() {
    }

    /**
     * 当前租户的配置值，未配置时为默认值
     */
    public static String getPropertyByCurrent(String key, String defaultValue) {
        RequestContext context = RequestContext.get();
        // With no request context, the tenant passed is null.
        String value = SystemPropertyUtils.getProptyByTenant(key, context == null ? null : context.getTenantId());
        // An empty value counts as unset and gives the default.
        return StringUtil.isEmpty(value) ? defaultValue : value;
    }

    public static boolean isSecurityLogOpen(String tenantId) {
        // Only "true" in any case turns it on; unset or any other value gives false.
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant(KEY_SECURITY_LOG, tenantId));
    }
}
