/*
 * Contract for one authentication method: it checks an AuthInfo and returns an AuthResult.
 */
package kd.bos.openapi.base.security.auth;

import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

/**
 * api鉴权校验，每种认证方式一个实现
 */
public interface AuthCheckService {

    AuthResult doAuthCheck(AuthInfo authInfo);
}
