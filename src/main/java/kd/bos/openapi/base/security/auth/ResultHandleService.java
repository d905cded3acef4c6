package kd.bos.openapi.base.security.auth;

import kd.bos.openapi.security.model.ResponseSecurityDto;

/**
 * 按认证方式处理api的返回结果（签名、加密）
 */
public interface ResultHandleService {

    <T> Object doResultHandle(ResponseSecurityDto<T> responseSecurityDto);
}
