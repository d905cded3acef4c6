/*
 * Post-processes an Open API response for a third-party app that has the auth extension plugin
 * enabled. It attaches the current request headers to the response, sends it to a configured
 * plugin class, and returns what the plugin's "signAndEncrypt" step produces. The plugin is
 * reached by a remote CustomApiService call under the plugin's app id. When the plugin is off,
 * unconfigured or returns nothing, the original data passes through unchanged. Headers are read
 * from OpenApiContext at call time.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.auth.filter.HandleResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.base.security.auth.ResultHandleService;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.OpenApiPluginUtil;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.model.ResponseSecurityDto;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.service.authorize.model.ApiCommonResult;

public class AuthExtendResultHandleServiceImpl implements ResultHandleService {
    private static final Log log = LogFactory.getLog(AuthExtendResultHandleServiceImpl.class);

    /**
     * Returns either the untouched data or the plugin's payload. Any plugin failure surfaces as an
     * HTTP_UNAUTHORIZED OpenApiException.
     */
    @Override
    public <T> Object doResultHandle(ResponseSecurityDto<T> responseSecurityDto) {
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil
                .getThirdByAccountAndThirdId(responseSecurityDto.getAccountId(), responseSecurityDto.getThirdId());
        if (!thirdApp.isEnableAuthExtPlugin()) {
            return responseSecurityDto.getData();
        }
        // Headers are set on the DTO before dispatch so they travel with it to the plugin. The map
        // is null when there is no current request or no header names.
        Map<String, String> map = getHeards();
        responseSecurityDto.setHeaders(map);
        // The DTO is wrapped in a one-element array that becomes the third argument, after the
        // plugin class and the method name. The array is created right here and is never null, so
        // the null check below always adds it.
        Object data = new Object[]{responseSecurityDto};
        HandleResult<ApiCommonResult> result = HandleResult.getHandleResult(null);
        // 获取认证插件配置项
        Map<String, String> pluginMap = OpenApiPluginUtil
                .getAuthPluginClass(OpenApiPluginUtil.AUTH_PLUGIN_KEY, responseSecurityDto.getAccountId());
        String plugin = pluginMap.get(OpenApiPluginUtil.AUTH_PLUGIN_KEY);
        String appId = pluginMap.get(OpenApiPluginUtil.PLUGIN_APPID_KEY);
        // Both the plugin class and the hosting app id are required. If either is missing, the
        // data passes through unchanged.
        if (!StringUtil.isEmpty(plugin) && !StringUtil.isEmpty(appId)) {
            ApiCommonResult apiCommonResult = null;
            OpenApiResponse<ApiCommonResult> response = null;
            try {
                List<Object> args = new ArrayList<>(16);
                args.add(plugin);
                args.add("signAndEncrypt");
                if (data != null) {
                    args.add(data);
                }
                // Dispatches to method invokePlugin of the service named by CustomApiService's
                // simple class name under appId, spreading the argument list into an array.
                response = (OpenApiResponse) DispatchApiServiceHelper
                        .invokeApiService(appId, CustomApiService.class.getSimpleName(),
                                "invokePlugin",
                                args.toArray());
                // An empty response is treated like a missing plugin, so the original data is
                // returned.
                if (response == null || response.getData() == null) {
                    return responseSecurityDto.getData();
                }
                apiCommonResult = response.getData();
                // A false status throws here, but the catch below also catches this exception, so
                // the caller sees its message wrapped again behind the class and method prefix.
                if (!apiCommonResult.getStatus()) {
                    throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
                            String.format((ResManager.loadKDString("API认证插件加密失败。message: %1$s",
                                    "OpenAuthExtendFilter_0", ResSystemType.KCF.getType())),
                                    (apiCommonResult == null ? "" : apiCommonResult.getMessage())));
                }
                return apiCommonResult.getData();
            } catch (Exception e) {
                throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
                        "AuthExtendResultHandleServiceImpl.doResultHandle  error:" + e.getMessage());

            }
        }
        // 未配置认证插件时不处理，原样返回数据
        result.setHandled(false);
        return responseSecurityDto.getData();
    }

    /**
     * Copies request headers into a map with one value per name, taken from getHeader, so repeated
     * headers keep only the first value the container reports.
     */
    private static Map<String, String> getHeards() {
        HttpServletRequest request = OpenApiContext.getRequest();
        Map<String, String> map = new HashMap<>();
        if (null == request) {
            return null;
        }
        Enumeration enumerationHeards = request.getHeaderNames();
        if (null == enumerationHeards) {
            return null;
        }
        while (enumerationHeards.hasMoreElements()) {
            String name = (String) enumerationHeards.nextElement();
            String value = request.getHeader(name);
            map.put(name, value);
        }
        return map;
    }
}
