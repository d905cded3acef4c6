/*
 * Implements the security service mostly by delegating to the SignService and EncryptService from
 * ApiSecurityFactory. encrypt uses a hybrid scheme: content is encrypted with a fresh random
 * symmetric key, and that key is then signed with exactly one RSA key to form a digital envelope.
 * Key arguments may arrive encrypted by the platform encrypter and are decoded before use.
 * Third-party apps and their certificates are looked up through ThirdAppSecurityUtil. resultHandle
 * post-processes responses only for certain auth types.
 */
package kd.bos.openapi.base.security.api.impl;

import java.security.SecureRandom;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.auth.ResultHandleService;
import kd.bos.openapi.base.security.auth.impl.AuthHandleServiceFactory;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.CertKeyUtil;
import kd.bos.openapi.security.model.CertificateInfo;
import kd.bos.openapi.security.model.EncryptInfo;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.model.ResponseSecurityDto;
import kd.bos.openapi.security.model.SignInfoDto;

import org.apache.commons.lang3.RandomStringUtils;

public class ApiSecurityServiceImpl implements ApiSecurityService {

    private static final Log log = LogFactory.getLog(ApiSecurityServiceImpl.class);

    private static final String CACHE_KEY_RSA = "RSA_PAIR_KEY";

    /**
     * RandomStringUtils.random(16, 0, 0, true, false, null, SecureRandom) yields 16 letters and no
     * digits, drawn with a secure random source.
     */
    private static int DEFAULT_RANDOM_KEY_LENGTH = 16;

    /**
     * Exactly one key must be non-empty: public only uses signByPublicKey, private only uses
     * signByPrivateKey, and both set or both empty throws. The content is encrypted before this
     * check. The receiver recovers randomKey by unsigning the envelope with the matching key and
     * then passes it to decrypt.
     */
    @Override
    public EncryptInfo encrypt(String content, String algorithm, String publicKeyBase64, String privateKeyBase64) {
        //产生对称加密密钥
        String randomKey = RandomStringUtils.random(DEFAULT_RANDOM_KEY_LENGTH, 0, 0, true, false, null, new SecureRandom());
        // 生成加密串
        String result = ApiSecurityFactory.getEncryptService().encrypt(content, algorithm, randomKey);
        String dgtlEnvlp = "";
        if (StringUtil.isNotEmpty(publicKeyBase64) && StringUtil.isEmpty(privateKeyBase64)) {
            // 加签结果
            dgtlEnvlp = signByPublicKey(randomKey, publicKeyBase64);
        } else if (StringUtil.isEmpty(publicKeyBase64) && StringUtil.isNotEmpty(privateKeyBase64)) {
            // 加签结果
            dgtlEnvlp = signByPrivateKey(randomKey, privateKeyBase64);
        } else {
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
                    "only support one of key(publicKeyBase64,privateKeyBase64), please set null for other key");
        }
        return EncryptInfo.valueOf(result, dgtlEnvlp);
    }

    /**
     * randomKey must be the plain symmetric key, such as the one recovered from the envelope built
     * in encrypt.
     */
    @Override
    public String decrypt(String encryptContent, String algorithm, String randomKey) {
        return ApiSecurityFactory.getEncryptService().decrypt(encryptContent, algorithm, randomKey);
    }

    /**
     * Every sign and unsign method decodes its key first, so both platform-encrypted and plain
     * keys are accepted.
     */
    @Override
    public String signByPublicKey(String content, String publicKeyBase64) {
        publicKeyBase64 = deCodeKey(publicKeyBase64);
        return ApiSecurityFactory.getSignService().signByPublicKey(content, publicKeyBase64);

    }

    @Override
    public String signByPrivateKey(String content, String privateKeyBase64) {
        privateKeyBase64 = deCodeKey(privateKeyBase64);
        return ApiSecurityFactory.getSignService().signByPrivateKey(content, privateKeyBase64);
    }

    @Override
    public String unSignByPublicKey(String signedContent, String publicKeyBase64) {
        publicKeyBase64 = deCodeKey(publicKeyBase64);
        return ApiSecurityFactory.getSignService().unSignByPublicKey(signedContent, publicKeyBase64);
    }

    @Override
    public String unSignByPrivateKey(String signedContent, String privateKeyBase64) {
        privateKeyBase64 = deCodeKey(privateKeyBase64);
        return ApiSecurityFactory.getSignService().unSignByPrivateKey(signedContent, privateKeyBase64);
    }

    /**
     * A key is decoded only when the platform encrypter recognizes it as encrypted; otherwise it
     * is returned unchanged.
     */
    private String deCodeKey(String base64Key) {
        String result = base64Key;
        if (EncrypterFactory.getEncrypter().isEncrypted(base64Key)) {
            result = EncrypterFactory.getEncrypter().decode(base64Key);
        }
        return result;
    }

    /**
     * 根据数据中心和第三方应用获取指定认证方式、证书类型的证书信息
     * @param accountId 数据中心id
     * @param thirdId 第三方ID
     * @param authType 认证方式
     * @param certType 证书类型
     * @return 证书信息
     */
    @Override
    public CertificateInfo getRsaKey(String accountId, Long thirdId, String authType, String certType) {
        // Each of the four arguments is checked before any lookup, and an empty or null value
        // throws Data_Invalid.
        if (StringUtil.isEmpty(accountId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the accountId is null");
        }

        if (thirdId == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdId is null");
        }

        if (StringUtil.isEmpty(authType)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the authType is null");
        }

        if (StringUtil.isEmpty(certType)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the certType is null");
        }

        //获取第三方应用
        Open3rdappsDto open3rdappsDto = ThirdAppSecurityUtil.getThirdByAccountAndThirdId(accountId, thirdId);
        if (open3rdappsDto == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "getRsaKey the open3rdappsDto is null");
        }

        // The certificate map key is derived from authType and certType; any failure to derive it
        // becomes a Data_Invalid exception.
        String certKey = "";
        try {
            certKey = CertKeyUtil.getCertKey(authType, certType);
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "getRsaKey the open3rdappsDto is null");
        }
        // The return value is whatever the app's certificate map holds for certKey.
        return open3rdappsDto.getCertMaps().get(certKey);
    }

    /**
     * 根据数据中心和第三方ID获取第三方应用
     * @param accountId 数据中心id
     * @param thirdId 第三方ID
     * @return 第三方应用
     */
    @Override
    public Open3rdappsDto getOpen3rdappsDtoBy(String accountId, Long thirdId) {
        // Unlike getRsaKey, the app's existence is not checked here, and the lookup result is
        // returned as is.
        if (StringUtil.isEmpty(accountId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the accountId is null");
        }

        if (thirdId == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdId is null");
        }
        return ThirdAppSecurityUtil.getOpen3rdAppsById(accountId, thirdId);
    }

    /**
     * Both signing methods are direct delegations to the SignService.
     */
    @Override
    public String signing(SignInfoDto signInfo) {
        return ApiSecurityFactory.getSignService().signing(signInfo);
    }

    @Override
    public String signingBySha256(String signKey, SignInfoDto signInfoDto) {
        return ApiSecurityFactory.getSignService().signingBySha256(signKey, signInfoDto);
    }

    private String signBySha256(String content, String key) {
        if (StringUtil.isEmpty(content)) {
            return "";
        }
        if (StringUtil.isEmpty(key)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the key is invalid");
        }
        key = deCodeKey(key);
        return ApiSecurityFactory.getSignService().signBySha256(content, key);
    }

    @Override
    public <T> Object resultHandle(ResponseSecurityDto<T> responseSecurityDto) {
        // 认证方式为空或为4、3、1时直接返回原始数据
        if (!StringUtil.isEmpty(responseSecurityDto.getAuthType())
                && !StrategyTypeCodeEnum.BASIC_AUTH_CODE.equalsIgnoreCase(responseSecurityDto.getAuthType())
                && !StrategyTypeCodeEnum.JWT_AUTH_CODE.equalsIgnoreCase(responseSecurityDto.getAuthType())
                && !StrategyTypeCodeEnum.ACCESS_TOKEN_CODE.equalsIgnoreCase(responseSecurityDto.getAuthType())) {
            // A thirdId is required only on this branch, where the response is handed to a handler
            // chosen by auth type; the other auth types never touch it.
            if (responseSecurityDto.getThirdId() == null) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, "ThirdAppId is null");
            }
            ResultHandleService resultHandleService = AuthHandleServiceFactory
                    .getResultHandleServiceInstance(responseSecurityDto.getAuthType());
            return resultHandleService.doResultHandle(responseSecurityDto);
        } else {
            // The data is returned unchanged, with no signing or encryption applied.
            return responseSecurityDto.getData();
        }

    }


}
