/*
 * Checks basic authentication. The client's secret key is encoded and used to find the stored
 * basic-auth record, and that record's third-party app and agent user decide the outcome. Missing
 * input or disabled basic auth yields a failed AuthResult, while a missing app or an agent-user
 * mismatch throws HTTP_UNAUTHORIZED.
 */
package kd.bos.openapi.base.security.auth.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.model.BaseAuthInfoDto;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

/**
 * 基本认证校验
 */
public class BasicAuthCheckServiceImpl implements AuthCheckService {
    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        if (authInfo == null || StringUtil.isEmpty(authInfo.getAccessKey())) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，参数为空", "BasicAuthCheckServiceImpl_0", ResSystemType.BASE.getType()));
        }
        // The lookup uses the encoded form of the key, so a match needs the stored value to have
        // been encoded by the same encrypter.
        String signEncode = EncrypterFactory.getEncrypter().encode(authInfo.getAccessKey());
        BaseAuthInfoDto baseAuthResult = ThirdAppSecurityUtil.getBaseAuthInfoBySign(authInfo.getAccountId(), signEncode);
        if (!baseAuthResult.isBasicAuth()) {
            return AuthResult.fail(ResManager.loadKDString("基本认证未开启，认证不通过，", "BasicAuthCheckServiceImpl_1", ResSystemType.BASE.getType()));
        }
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil
                .getThirdByAccountAndAppId(authInfo.getAccountId(), baseAuthResult.getThirdNumber());
        if (thirdApp == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
                    ResManager.loadKDString("第三方应用不存在或未启用。", "DigestAuthCheckServiceImpl_4", ResSystemType.BASE.getType()));
        }
        // When agency is enabled, the app's agent user list must be non-empty and must contain the
        // record's agent user. When agency is off, any agent user passes.
        if (thirdApp.isEnableAgency() && (CollectionUtil.isEmpty(thirdApp.getAgentUserIdList()) || !thirdApp
                .getAgentUserIdList().contains(baseAuthResult.getAgentUserId()))) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
                    ResManager.loadKDString("第三方应用未设置代理用户或用户不在该代理用户中。", "DigestAuthCheckServiceImpl_3", ResSystemType.BASE.getType()));
        }
        // The final status is the stored record's status flag. The checks above can only reject;
        // they never set success themselves.
        AuthResult result = new AuthResult();
        result.setThirdId(baseAuthResult.getThirdId());
        result.setThirdAppNumber(baseAuthResult.getThirdNumber());
        result.setAgentUserId(baseAuthResult.getAgentUserId());
        result.setStatus(baseAuthResult.isStatus());
        return result;
    }
}
