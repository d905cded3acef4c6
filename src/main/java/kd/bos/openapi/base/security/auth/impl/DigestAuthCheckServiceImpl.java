/*
 * Checks digest authentication by first validating signature time and nonce, then resolving the
 * third-party app and acting user, then enforcing the app's agent-user rule, and finally verifying
 * the signature. The user comes either from a basic-auth secret key, when the request asks for
 * combined authentication, or from looking up the named user in the account's login data. Some
 * failures return a failed AuthResult and others throw OpenApiException. In the basic-auth path
 * the user and app ids are written back into AuthInfo and its SignInfo before verification.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.LoginUtils;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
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
 * 摘要认证校验
 */
public class DigestAuthCheckServiceImpl extends AbstractAuthCheckService implements AuthCheckService {
    private static final Log log = LogFactory.getLog(DigestAuthCheckServiceImpl.class);

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        if (authInfo == null || authInfo.getSignInfo() == null) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，参数为空", "DigestAuthCheckServiceImpl_0", ResSystemType.BASE.getType()));
        }
        // The account id on AuthInfo takes priority, and the one inside SignInfo is used only when
        // it is empty.
        String accountId = StringUtil.isEmpty(authInfo.getAccountId()) ? authInfo.getSignInfo().getAccountId() : authInfo.getAccountId();
        // 校验签名时间和签名
        checkDateTimeAndSignture(authInfo.getSignInfo().getSignature(), authInfo.getSignInfo().getSignatureNonce(),
                authInfo.getSignInfo().getDateTime(), accountId);
        // These locals are filled by whichever branch runs and are then read by the shared agency
        // and signature steps below.
        AuthResult result = new AuthResult();
        BaseAuthInfoDto basicCheckResult = null;
        Long agentUserId = null;
        Open3rdappsDto thirdApp = null;
        // 是否开启基本验证
        if (authInfo.isCommonAuth()) {
            if (StringUtil.isEmpty(authInfo.getAccessKey())) {
                return AuthResult
                        .fail(ResManager.loadKDString("认证不通过，参数（基本认证Secret Key）为空", "DigestAuthCheckServiceImpl_7", ResSystemType.BASE.getType()));
            }
            // 基本验证校验
            String signEncode = EncrypterFactory.getEncrypter().encode(authInfo.getAccessKey());
            // This is the same encoded-key lookup as basic auth. The record's agent user id, as a
            // string, becomes the request user.
            basicCheckResult = ThirdAppSecurityUtil.getBaseAuthInfoBySign(accountId, signEncode);
            if (!basicCheckResult.isBasicAuth()) {
                return AuthResult.fail(ResManager.loadKDString("基本认证未启用。", "DigestAuthCheckServiceImpl_5", ResSystemType.BASE.getType()));
            }
            agentUserId = basicCheckResult.getAgentUserId();
            // Zero is treated like null here, and again for the third-party id check below.
            if (agentUserId != null && agentUserId != 0) {
                authInfo.setUser(basicCheckResult.getAgentUserId().toString());
            } else {
                return AuthResult.fail(ResManager.loadKDString("基本认证用户不存在。", "DigestAuthCheckServiceImpl_6", ResSystemType.BASE.getType()));
            }

            // The app id and number are overwritten in SignInfo before verification, so the
            // signature is checked against the app bound to the secret key rather than any values
            // the caller sent.
            if (basicCheckResult.getThirdId() != null && basicCheckResult.getThirdId() != 0) {
                authInfo.getSignInfo().setThirdId(basicCheckResult.getThirdId());
                authInfo.getSignInfo().setThirdAppNumber(basicCheckResult.getThirdNumber());
            } else {
                return AuthResult.fail(ResManager.loadKDString("第三方应用ID为空", "DigestAuthCheckServiceImpl_1", ResSystemType.BASE.getType()));
            }
            thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, basicCheckResult.getThirdNumber());
            if (thirdApp == null) {
                return AuthResult.fail(ResManager.loadKDString("第三方应用不存在或未启用。", "DigestAuthCheckServiceImpl_4", ResSystemType.BASE.getType()));
            }
        } else {
            // Without basic auth, the app number comes from AuthInfo, falling back to SignInfo. An
            // unknown app returns status false with message invalidAppId instead of throwing.
            String appId = StringUtil.isEmpty(authInfo.getThirdAppNumber()) ? authInfo.getSignInfo().getThirdAppNumber() : authInfo.getThirdAppNumber();
            thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, appId);
            if (thirdApp == null) {
                result.setMessage("invalidAppId");
                result.setStatus(false);
                return result;
            }
            Account account = AccountUtils.getAccountById(accountId);
            // The user type must name a known UserProperType, otherwise HTTP_BAD_REQUEST is
            // thrown.
            UserProperType aType = UserProperType.getUserProperTypeByString(authInfo.getUserType());
            if (aType == null) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                        ResManager.loadKDString("参数错误:usertype参数不正确。", "DigestFilter_9", ResSystemType.KCF.getType()));
            }
            // The user is resolved by the given identifier and type in the request's language. Its
            // fid value, parsed as a long, becomes the agent user id, and a non-numeric fid would
            // throw NumberFormatException.
            Map<String, String> userInfo = LoginUtils.getUserInfoByAPIUserType(account, authInfo.getUser(), authInfo.getUserType(),
                    Lang.from(authInfo.getLanguage()));
            if (userInfo == null || userInfo.get("fid") == null) {
                throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
                        ResManager.loadKDString("您的账号在系统中不存在。", "DigestAuthCheckServiceImpl_2", ResSystemType.BASE.getType()));
            }
            agentUserId = Long.parseLong(userInfo.get("fid"));
        }
        // 是否开启代理用户
        if (thirdApp.isEnableAgency() && (CollectionUtil.isEmpty(thirdApp.getAgentUserIdList()) || !thirdApp
                .getAgentUserIdList().contains(agentUserId))) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
                    ResManager.loadKDString("第三方应用未设置代理用户或用户不在该代理用户中。", "DigestAuthCheckServiceImpl_3", ResSystemType.BASE.getType()));
        }
        // 验签
        boolean signResult = false;
        // A verification exception is logged and leaves status false with message invalidAppId. A
        // plain false result leaves the message unset.
        try {
            signResult = ApiSecurityFactory.getSignService().vertifySign(authInfo.getSignInfo());
        } catch (Exception e) {
            result.setMessage("invalidAppId");
            log.info("invalidAppId:" + e.getMessage(), e);
        }
        result.setStatus(signResult);
        result.setAgentUserId(agentUserId);
        // The returned app number and id come from the stored app record, not from the request.
        if (thirdApp != null) {
            result.setThirdAppNumber(thirdApp.getNumber());
            result.setThirdId(thirdApp.getFid());
        }
        return result;
    }
}
