/*
 * Protects an API response for a third-party app that uses sign auth by encrypting its payload
 * into the response dto and then signing the dto. Apps with sign auth off, or whose encrypted API
 * list doesn't cover the URL, get the raw data back unchanged. For an OpenApiResult, only its
 * inner data is encrypted and cleared, and the wrapper's other fields are kept; any other data is
 * encrypted whole and cleared from the dto. Encryption and signing both branch on the app's sign
 * type and, for type 2, on whether sense is "1". Their key choices mirror the request side, and
 * any exception is rethrown as OpenApiException with Data_Invalid.
 */
package kd.bos.openapi.base.security.auth.impl;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.ResultHandleService;
import kd.bos.openapi.base.util.ShaSignUtils;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.CertKeyUtil;
import kd.bos.openapi.security.model.CertificateInfo;
import kd.bos.openapi.security.model.EncryptInfo;
import kd.bos.openapi.security.model.EncryptionEnum;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.model.ResponseSecurityDto;

/**
 * 签名认证返回结果处理
 */
public class SignResultHandleServiceImpl implements ResultHandleService {

    private static final Log log = LogFactory.getLog(SignResultHandleServiceImpl.class);

    @Override
    public <T> Object doResultHandle(final ResponseSecurityDto<T> responseSecurityDto) {
        // The app is used without a null check, so this lookup has to find an app for the given
        // account and third id.
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndThirdId(responseSecurityDto.getAccountId(),
            responseSecurityDto.getThirdId());
        if (!thirdApp.isSignAuthEnable()) {
            log.info("thirdApp signAuthEnable is false");
            return responseSecurityDto.getData();
        }
        // This is the same rule as on the request side: unless all APIs are encrypted, the URL
        // must be in the app's list.
        if ((!thirdApp.isEncryptAllApi() && thirdApp.getEncryptApiMap().isEmpty())
            || (!thirdApp.isEncryptAllApi() && !thirdApp.isEncryptApi(responseSecurityDto.getUrl()))) {
            log.info("thirdApp encrypt api list is null");
            return responseSecurityDto.getData();
        }
        String encryptInfoContent = "";
        if (responseSecurityDto.getData() != null) {
            // An OpenApiResult with null data leaves the content empty, so nothing is encrypted
            // but the response is still signed.
            if (responseSecurityDto.getData() instanceof OpenApiResult) {
                OpenApiResult openApiResult = (OpenApiResult)responseSecurityDto.getData();
                if (openApiResult.getData() != null) {
                    encryptInfoContent = JSON.toJSONString(openApiResult.getData());
                    openApiResult.setData(null);
                }
            }else{
                // Non-null data of any other type is serialized whole and removed, so only its
                // encrypted form stays in the response.
                encryptInfoContent = JSON.toJSONString(responseSecurityDto.getData());
                responseSecurityDto.setData(null);
            }
        }
        String sense = responseSecurityDto.getSense();
        // Unlike the request check, sense has no default here: null or any value other than "1"
        // counts as a call that isn't from the third party.
        boolean isThirdCall = "1".equals(sense);
        if(ApiSecurityFactory.isSecurityLogOpen()){
            log.info("doResultHandle---------sense:"+sense+" thirdId:"+responseSecurityDto.getThirdId());
        }
        ApiSecurityService apiSecurityService = ApiSecurityFactory.getApiSecurityService();
        try {
            CertificateInfo bosCertificateInfo =
                // 获取bos平台的证书
                thirdApp.getCertMaps().get(CertKeyUtil.getCertKey(StrategyTypeCodeEnum.SIGN_AUTH_CODE, "0"));
            CertificateInfo thirdCertificateInfo =
                // 获取第三方平台的证书
                thirdApp.getCertMaps().get(CertKeyUtil.getCertKey(StrategyTypeCodeEnum.SIGN_AUTH_CODE, "1"));

            if (!StringUtil.isEmpty(encryptInfoContent)) {
                //待加密内容先加密
                EncryptInfo encodeInfo = null;
                switch (thirdApp.getSignType()) {
                    // Sign type 1 passes no public key and the platform's private key, following
                    // the parameter notes above.
                    case 1:
                        // 数字信封+系统签名时，用bos平台的私钥进行加密
                        // 方法里第一个参数待加密内容；第二个参数加密方式，第三个参数公钥只有在数字信封时候传，第四个参数私钥只有在系统签名时候传
                        encodeInfo = apiSecurityService.encrypt(encryptInfoContent, EncryptionEnum.getEncryption(thirdApp
                                .getEncryption()),
                            null, bosCertificateInfo.getPrivateKeyBase64());
                        break;
                    case 2:
                        // 数字信封+公钥认证时，用公钥进行加密
                        if (isThirdCall) {
                            // 第三方调用，用第三方公钥加密
                            encodeInfo = apiSecurityService.encrypt(encryptInfoContent,EncryptionEnum.getEncryption(thirdApp
                                    .getEncryption()),thirdCertificateInfo.getPublicKeyBase64(), null);
                        } else {
                            // 非第三方调用，用bos公钥加密
                            encodeInfo = apiSecurityService.encrypt(encryptInfoContent,EncryptionEnum.getEncryption(thirdApp
                                    .getEncryption()),bosCertificateInfo.getPublicKeyBase64(), null);
                        }
                        break;
                    default:
                        break;
                }
                // An unknown sign type leaves encodeInfo null, so no encrypted fields are set.
                if (encodeInfo != null) {
                    responseSecurityDto.setEncryptData(encodeInfo.getEncryptInfo());
                    responseSecurityDto.setDgtlEnvlp(encodeInfo.getDgtlEnvlp());
                }
            }
            // 对响应内容签名，签名内容包含随机数、时间戳、加密的报文内容
            switch (thirdApp.getSignType()) {
                // A fresh UUID nonce and the current second-resolution timestamp are stored on the
                // dto before serialization, so they are part of the signed JSON.
                case 1:
                    String signShaKey = EncryptUtil.decode(thirdApp.getSignShaKey());
                    String uuid = UUID.randomUUID().toString();
                    String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());
                    responseSecurityDto.setSignatureNonce(uuid);
                    responseSecurityDto.setTimestamp(timestamp);
                    // 将对象以json形式转为str
                    String signContent = JSON.toJSONString(responseSecurityDto);
                    StringBuilder sb = ShaSignUtils.getSignatureString(timestamp, uuid, signContent);
                    String signStr = ApiSecurityFactory.getSignService().signBySha256(sb.toString(), signShaKey);
                    // The signature is stored only after serialization, so it is not covered by
                    // its own hash.
                    responseSecurityDto.setSignature(signStr);
                    break;
                case 2:
                    // 将对象以json形式转为str
                    String signString = JSON.toJSONString(responseSecurityDto);
                    // Type 2 signs the whole dto JSON, including the encrypted data and envelope
                    // set above.
                    String sign = "";
                    if (isThirdCall) {
                        // 第三方调用用bos的私钥签名
                        sign = apiSecurityService.signByPrivateKey(signString, bosCertificateInfo.getPrivateKeyBase64());
                    } else {
                        // 非第三方调用用第三方的私钥签名
                        sign = apiSecurityService.signByPrivateKey(signString, thirdCertificateInfo.getPrivateKeyBase64());
                    }
                    responseSecurityDto.setSignature(sign);
                    break;
                default:
                    break;
            }
            // The returned object is the same dto, now holding the encrypted data, envelope and
            // signature in place of the raw data.
            return responseSecurityDto;
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "doResultHandle  error:" + e.getMessage());
        }
    }
}
