package kd.bos.openapi.common.spi;

import kd.bos.openapi.common.constant.ApiServiceType;

/**
 * 异步接口的执行器，由接口运行时提供（ServiceLoader 加载）
 */
public interface OpenApiAsyncDataService {

    /**
     * 执行已保存的异步请求
     *
     * @param apiServiceType 接口服务类型
     * @param reqId          异步请求ID（t_openapi_asyncdata）
     */
    void executeApi(ApiServiceType apiServiceType, long reqId);
}
