/*
 * Authenticates a signed and encrypted API request and returns its decrypted body. doAuthCheck
 * resolves the third-party app from the encoded access key and checks the app's settings: sign
 * type, agent users, the sign-auth flag and the encrypted API list. It then parses the request
 * content into a RequestSecurityDto and verifies its signature according to the app's sign type.
 * Next it opens the digital envelope and decrypts the payload with the app's configured
 * encryption. On success the raw request content is cached under the current trace id and account.
 * Failed checks return a failed result, and exceptions inside the main block are caught and turned
 * into a failed result carrying their message.
 */
package kd.bos.openapi.base.security.auth.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.base.util.ShaSignUtils;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.CertKeyUtil;
import kd.bos.openapi.security.model.BaseAuthInfoDto;
import kd.bos.openapi.security.model.CertificateInfo;
import kd.bos.openapi.security.model.EncryptionEnum;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.model.RequestSecurityDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

/**
 * 基于签名api鉴权信息实现类
 */
public class SignAuthCheckServiceImpl extends AbstractAuthCheckService implements AuthCheckService {

    private static final Log log = LogFactory.getLog(SignAuthCheckServiceImpl.class);

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        if (authInfo == null || StringUtil.isEmpty(authInfo.getAccessKey())) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，参数为空", "SignAuthCheckServiceImpl_0",
                ResSystemType.BASE.getType(), new Object[0]));
        }
        // 按加密后的accessKey查找第三方应用认证信息
        String signEncode = EncrypterFactory.getEncrypter().encode(authInfo.getAccessKey());
        BaseAuthInfoDto baseAuthResult = ThirdAppSecurityUtil.getBaseAuthInfoBySign(authInfo.getAccountId(), signEncode);
        // A null lookup result or a missing third id both mean the sent sign matches no app.
        if (baseAuthResult == null || baseAuthResult.getThirdId() == null) {
            return AuthResult.fail(ResManager.loadKDString("认证不通过，请检查OpenApiSign", "SignAuthCheckServiceImpl_3",
                ResSystemType.BASE.getType(), new Object[0]));
        }
        AuthResult result = new AuthResult();
        result.setThirdId(baseAuthResult.getThirdId());
        result.setThirdAppNumber(baseAuthResult.getThirdNumber());
        // 设置代理用户
        result.setAgentUserId(baseAuthResult.getAgentUserId());
        try {
            // The full app record is loaded by account and the third id just found; its sign type
            // is required because both switches below branch on it.
            Open3rdappsDto thirdApp =
                ThirdAppSecurityUtil.getThirdByAccountAndThirdId(authInfo.getAccountId(), result.getThirdId());
            if (thirdApp == null || thirdApp.getSignType() == null) {
                throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
                    ResManager.loadKDString("第三方应用不存在或未启用签名认证。", "SignAuthCheckServiceImpl_15",
                        ResSystemType.BASE.getType(), new Object[0]));
            }
            // With agency enabled, the agent user from the sign lookup must be in the app's agent
            // user list, and an empty list rejects every request. Exceptions thrown here are
            // caught below and become a failed result.
            if (thirdApp.isEnableAgency() && (CollectionUtil.isEmpty(thirdApp.getAgentUserIdList())
                || !thirdApp.getAgentUserIdList().contains(baseAuthResult.getAgentUserId()))) {
                throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED,
                    ResManager.loadKDString("第三方应用未设置代理用户或用户不在该代理用户中。", "DigestAuthCheckServiceImpl_3",
                        ResSystemType.BASE.getType(), new Object[0]));
            }
            if (!thirdApp.isSignAuthEnable()) {
                return AuthResult.fail(ResManager.loadKDString("认证不通过，未启动签名认证",
                    "SignAuthCheckServiceImpl_5", ResSystemType.BASE.getType(), new Object[0]));
            }
            // 未配置加密的api列表或当前url不在列表中时认证不通过
            if ((!thirdApp.isEncryptAllApi() && thirdApp.getEncryptApiMap().isEmpty())
                || (!thirdApp.isEncryptAllApi() && !thirdApp.isEncryptApi(authInfo.getUrl()))) {
                return AuthResult.fail(ResManager.loadKDString("认证不通过，未配置加密API列表",
                    "SignAuthCheckServiceImpl_6", ResSystemType.BASE.getType(), new Object[0]));
            }
            // Content is the JSON body that holds the signature, nonce, timestamp, digital
            // envelope and encrypted data read below.
            if (StringUtil.isEmpty(authInfo.getSignInfo().getContent())) {
                return AuthResult.fail(ResManager.loadKDString("认证不通过，参数content为空",
                    "SignAuthCheckServiceImpl_10", ResSystemType.BASE.getType(), new Object[0]));
            }

            // 接收到的报文的内容，进行解密，验签 外层
            boolean signCheckResult = false;
            // 请求是否是第三方至BOS
            boolean isThirdCall = true;
            // 用于解密数字信封
            String dgtlEnvlpStr = "";
            // 解密请求
            ApiSecurityService apiSecurityService = ApiSecurityFactory.getApiSecurityService();
            String body = authInfo.getSignInfo().getContent();
            // Malformed JSON makes fastjson throw, which the catch block reports as a signature
            // failure.
            RequestSecurityDto dto = JSON.toJavaObject(JSON.parseObject(body), RequestSecurityDto.class);
            if (dto == null) {
                return AuthResult.fail(ResManager.loadKDString("认证不通过，参数为空", "SignAuthCheckServiceImpl_1",
                    ResSystemType.BASE.getType(), new Object[0]));
            }
            // Both certificates are read up front, and which one is used depends on the sign type
            // and call direction. If a needed certificate is absent, calling its key getter throws
            // and the catch reports a failure.
            CertificateInfo bosCertificateInfo =
                // 获取bos平台的证书
                thirdApp.getCertMaps().get(CertKeyUtil.getCertKey(StrategyTypeCodeEnum.SIGN_AUTH_CODE, "0"));
            CertificateInfo thirdCertificateInfo =
                // 获取第三方平台的证书
                thirdApp.getCertMaps().get(CertKeyUtil.getCertKey(StrategyTypeCodeEnum.SIGN_AUTH_CODE, "1"));
            switch (thirdApp.getSignType()) {
                // Sign type 1 runs the inherited checkDateTimeAndSignture on the sent signature,
                // nonce, timestamp and account before any hashing. The signature field is then
                // cleared so the dto's JSON is rebuilt without it. Finally, the SHA-256 of
                // timestamp, nonce and that JSON, keyed with the decoded app key, must match the
                // sent value.
                case 1:
                    // SHA256系统签名验签
                    String signShaKey = EncryptUtil.decode(thirdApp.getSignShaKey());
                    // 验签
                    String signString = dto.getSignature();
                    // Timestamp and nonce stay in the dto, so they feed the signature string
                    // twice: as separate arguments and inside the serialized JSON.
                    String timestamp = dto.getTimestamp();
                    String signatureNonce = dto.getSignatureNonce();
                    // 对dto的内容进行校验
                    checkDateTimeAndSignture(dto.getSignature(), dto.getSignatureNonce(), dto.getTimestamp(),
                        authInfo.getAccountId());
                    // 传递的Signature值需要去掉
                    dto.setSignature(null);
                    // 根据body生成sign串
                    // 将对象以json形式转为str
                    String signContext = JSON.toJSONString(dto);
                    StringBuilder sb = ShaSignUtils.getSignatureString(timestamp, signatureNonce, signContext);
                    String signStr = ApiSecurityFactory.getSignService().signBySha256(sb.toString(), signShaKey);
                    // The comparison ignores letter case.
                    signCheckResult = signString.equalsIgnoreCase(signStr);
                    break;
                case 2:
                    // Sign type 2 treats an empty sense as "1", which counts as a third-party
                    // call. The signature is opened with the third party's public key for such
                    // calls and with the platform's public key otherwise. The opened text must
                    // equal the dto's JSON with its signature removed.
                    String sense = StringUtil.isEmpty(authInfo.getSense()) ? "1" : authInfo.getSense();
                    isThirdCall = "1".equals(sense);
                    signString = dto.getSignature();
                    // 传递的Signature值需要去掉
                    dto.setSignature(null);
                    // body验签
                    if (isThirdCall) {
                        signStr = apiSecurityService.unSignByPublicKey(signString, thirdCertificateInfo.getPublicKeyBase64());

                    } else {
                        signStr = apiSecurityService.unSignByPublicKey(signString, bosCertificateInfo.getPublicKeyBase64());
                    }
                    signCheckResult = JSON.toJSONString(dto).equals(signStr);
                    break;
                default:
                    break;
            }
            // Any sign type other than 1 or 2 leaves signCheckResult false and fails here.
            if (!signCheckResult) {
                return AuthResult.fail(ResManager.loadKDString("签名认证失败", "SignAuthCheckServiceImpl_4",
                    ResSystemType.BASE.getType(), new Object[0]));
            }
            // 解密 内层
            switch (thirdApp.getSignType()) {
                // The envelope holds what decrypt needs to read the payload; sign type 1 always
                // opens it with the platform's private key.
                case 1:
                    // 用bos平台解密
                    dgtlEnvlpStr =
                        apiSecurityService.unSignByPrivateKey(dto.getDgtlEnvlp(),
                            bosCertificateInfo.getPrivateKeyBase64());
                    break;
                // Type 2 follows the call direction: a third-party call opens the envelope with
                // the platform's private key, and any other call uses the third party's private
                // key.
                case 2:
                    // 第三方调用，用bos平台私钥解密
                    if (isThirdCall) {
                        // 用bos平台解密
                        dgtlEnvlpStr =
                            apiSecurityService.unSignByPrivateKey(dto.getDgtlEnvlp(),
                                bosCertificateInfo.getPrivateKeyBase64());
                    } else {

                        // 非第三方调用，用第三方私钥解密
                        dgtlEnvlpStr =
                            apiSecurityService.unSignByPrivateKey(dto.getDgtlEnvlp(),
                                thirdCertificateInfo.getPrivateKeyBase64());

                    }
                    break;
                default:
                    break;
            }
            // 解密直接用apiSecurityService.decrypt
            String decryptData = apiSecurityService.decrypt(dto.getEncryptData(), EncryptionEnum.getEncryption(thirdApp
                .getEncryption()), dgtlEnvlpStr);
            // This point is reached only after both the signature check and the decryption
            // succeed, and the decrypted text becomes the result data.
            result.setStatus(true);
            result.setData(decryptData);
            result.setAuthType(authInfo.getAuthType());

            // Only on success is the original content, signature included, cached in the
            // "SignAuthRequestCache" group, keyed by the current trace id and account.
            DistributeCacheUtil.setCacheByKey("SignAuthRequestCache", RequestContext.get().getTraceId(), authInfo.getSignInfo()
                .getContent(), authInfo.getAccountId(), 10);
            return result;
        } catch (Exception e) {
            // The exception message is placed into the localized failure text, and the full stack
            // trace is logged at error level.
            String msg =
                ResManager.loadKDString("签名认证失败:{0}", "SignAuthCheckServiceImpl_4", ResSystemType.BASE.getType(),
                    new Object[] {e.getMessage()});
            log.error("SignAuthCheckServiceImpl error:" + e.getMessage(), e);
            return AuthResult.fail(msg);
        }
    }
}
