/*
 * Finds third-party apps by delegating to ThirdAppSecurityUtil.
 */
package kd.bos.openapi.kcf.spi;

import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.security.model.Open3rdappsDto;

/**
 * 认证用的第三方应用查询
 */
public class OpenApiAuthService {

    /**
     * 按编码（client_id）取数据中心的第三方应用，不存在时为null
     */
    public Open3rdappsDto getThirdAppDtoByNum(String thirdAppNumber, String accountId) {
        // The helper takes accountId first, the reverse of this method's parameter order.
        return ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, thirdAppNumber);
    }
}
