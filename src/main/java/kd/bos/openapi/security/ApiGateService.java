package kd.bos.openapi.security;

import kd.bos.openapi.security.model.ApiIpInfoDto;

/**
 * API网关安全校验
 */
public interface ApiGateService {

    /**
     * 校验第三方应用的访问IP，不通过时抛出异常
     */
    void checkIP(ApiIpInfoDto ipInfo);
}
