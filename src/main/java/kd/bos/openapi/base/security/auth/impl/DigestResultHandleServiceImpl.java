/*
 * Signs an Open API response with the digest sign service for third-party apps that have result
 * signing turned on. The response data is serialized to JSON and signed with a fresh timestamp and
 * a random UUID nonce. The signature, nonce and timestamp are then written onto the DTO.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.util.Date;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.ResultHandleService;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.model.ResponseSecurityDto;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.service.authorize.model.AuthTypeEnum;

import org.eclipse.jetty.util.ajax.JSON;

public class DigestResultHandleServiceImpl implements ResultHandleService {
    private static final Log log = LogFactory.getLog(DigestResultHandleServiceImpl.class);

    @Override
    public <T> Object doResultHandle(ResponseSecurityDto<T> responseSecurityDto) {

        Object result = responseSecurityDto.getData();
        // 判断是否对结果进行签名
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil
                .getThirdByAccountAndThirdId(responseSecurityDto.getAccountId(), responseSecurityDto.getThirdId());
        // With signing off, the bare data is returned. With signing on, the whole DTO is returned,
        // so the result has a different shape.
        if (!thirdApp.isResultSignHandle()) {
            return result;
        }
        SignInfoDto signInfo = new SignInfoDto();
        signInfo.setContent(JSON.toString(responseSecurityDto.getData()));
        signInfo.setThirdId(responseSecurityDto.getThirdId());
        signInfo.setThirdAppNumber(responseSecurityDto.getThirdAppNumber());
        // The timestamp has second precision, and the same timestamp and nonce strings that are
        // signed are also set on the DTO.
        String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());
        signInfo.setDateTime(timestamp);
        String uuid = UUID.randomUUID().toString();
        signInfo.setSignatureNonce(uuid);
        // The auth type is fixed to digest whatever way the incoming request was authenticated.
        signInfo.setAuthType(AuthTypeEnum.AUTH_DIGEST.getId());
        signInfo.setAccountId(responseSecurityDto.getAccountId());

        String signure = ApiSecurityFactory.getSignService().signing(signInfo);
        responseSecurityDto.setSignature(signure);
        responseSecurityDto.setSignatureNonce(uuid);
        responseSecurityDto.setTimestamp(timestamp);
        return responseSecurityDto;
    }

}
