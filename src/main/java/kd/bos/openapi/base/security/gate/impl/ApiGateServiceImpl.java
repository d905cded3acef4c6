/*
 * Checks a client IP at the gateway for a third-party app. It loads the app by id and rejects a
 * missing or disabled one with 403. Otherwise it passes the IP, the app number and the account id
 * to ApiAuthServiceImpl.checkIP, and a failed result becomes a 403 OpenApiException; a passing
 * check simply returns.
 */
package kd.bos.openapi.base.security.gate.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.security.api.impl.ApiAuthServiceImpl;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.security.ApiGateService;
import kd.bos.openapi.security.model.ApiIpInfoDto;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;

/**
 * api网关：按第三方应用id校验客户端IP，规则同ApiAuthServiceImpl.checkIP
 */
public class ApiGateServiceImpl implements ApiGateService {

    @Override
    public void checkIP(ApiIpInfoDto ipInfo) {
        DynamicObject thirdApp = ThirdAppSecurityUtil.loadThirdApp(ipInfo.getThirdId());
        // This check runs before ApiIpInfo is built, because thirdApp.getString below would fail
        // on a null app.
        if (thirdApp == null || !ThirdAppSecurityUtil.isOn(thirdApp.get("enable"))) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "third app not found:" + ipInfo.getThirdId());
        }
        ApiIpInfo apiIpInfo = new ApiIpInfo();
        apiIpInfo.setIp(ipInfo.getIp());
        apiIpInfo.setThirdAppNumber(thirdApp.getString("number"));
        apiIpInfo.setAccountId(ipInfo.getAccountId());
        ApiCommonResult result = new ApiAuthServiceImpl().checkIP(apiIpInfo);
        if (!result.getStatus()) {
            throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, result.getMessage());
        }
    }
}
