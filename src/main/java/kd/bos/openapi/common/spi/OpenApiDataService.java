/*
 * Service contract through which the open API code reaches platform data. It covers API
 * definitions looked up by URL, client IP and third-party access checks, writing operation logs
 * and statistics, system parameters, input and output script transformation, idempotency checks,
 * and field and config lookups. Code gets the implementation from OpenApiDataServiceFactory
 * through ServiceLoader, so a provider must be registered for this interface.
 */
package kd.bos.openapi.common.spi;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;

/**
 * 开放平台数据服务：接口定义、访问控制、日志统计、参数配置等
 */
public interface OpenApiDataService {

    OpenApiData getOpenApiData(String url);

    Set<String> getReqMulValParams(String url);

    OpenApiData getOpenApiOldData(Map<String, String> params);

    void checkClientIP();

    void checkThirdACL(String accessUrl);

    /**
     * Overload with an options map; the plain overload passes no options.
     */
    void checkThirdACL(String accessUrl, Map<String, Object> options);

    void writeApiOperationLog(String reqUrl, OpenApiLogModel logModel);

    void writeApiStatData(long apiId, OpenApiStatModel statModel);

    String getSysParameter(String key, String defaultValue);

    String getSysParameter(String key, String mcKey, String defaultValue);

    String getSysExtPara(String key, String defaultValue);

    Map<String, Object> parseInScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
            Map<String, String> reqHeaders);

    Object parseOutScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
            Map<String, String> reqHeaders, Object respData, Map<String, String> respHeaders);

    boolean checkIdempotency(String apiUrl, String idempotencyKey);

    /**
     * Overload given the raw body stream and query string instead of an already built idempotency
     * key.
     */
    boolean checkIdempotency(String apiUrl, InputStream body, String queryString);

    String findObjectFieldName(Long apiId, String fieldName);

    String findCommonConfigValueBy(int type, String key, String accountId);
}
