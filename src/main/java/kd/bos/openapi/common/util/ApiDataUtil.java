/*
 * Builds identifiers for open API data, here the rate-limit resource id.
 */
package kd.bos.openapi.common.util;

public class ApiDataUtil {

    private static final String LIMIT_RES_PREFIX = "OpenApi";

    private ApiDataUtil() {
    }

    /**
     * 第三方应用在某数据中心的限流资源ID：OpenApi_{accountId}_third_{thirdId}；参数为空时为 null
     */
    public static String getThirdResLimitResId(String accountId, String resourceThirdId) {
        if (StringUtil.isEmpty(accountId) || StringUtil.isEmpty(resourceThirdId)) {
            return null;
        }
        // For accountId "100" and thirdId "abc" this gives "OpenApi_100_third_abc".
        return LIMIT_RES_PREFIX + "_" + accountId + "_third_" + resourceThirdId;
    }
}
