/*
 * Every operation takes no arguments and wraps its result in ApiCommonResult. withdrawToken
 * reports only a Boolean.
 */
package kd.bos.openapi.security.oauth.token;

import kd.bos.openapi.security.model.ApiAuthResultDto;
import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * OAuth2令牌服务，按版本由ServiceLoader加载；请求参数取自OpenApiAuthContext
 */
public interface ApiTokenService {

    /**
     * 服务版本，作为该实现的键
     */
    String getVersion();

    ApiCommonResult<ApiAuthResultDto> getToken();

    ApiCommonResult<ApiAuthResultDto> refreshToken();

    ApiCommonResult<ApiAuthVerifyResultDto> verifyToken();

    ApiCommonResult<Boolean> withdrawToken();
}
