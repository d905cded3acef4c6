/*
 * Contract for OpenAPI security operations: symmetric encryption with a key envelope, signing and
 * unsigning by public or private key, certificate and third-party app lookup, and response
 * post-processing.
 */
package kd.bos.openapi.security;

import kd.bos.openapi.security.model.CertificateInfo;
import kd.bos.openapi.security.model.EncryptInfo;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.model.ResponseSecurityDto;
import kd.bos.openapi.security.model.SignInfoDto;

/**
 * OpenAPI安全服务：加解密、加签验签、证书与第三方应用查询、响应结果处理
 */
public interface ApiSecurityService {

    /**
     * 用随机密钥按algorithm加密内容，随机密钥用公钥或私钥（只能传其一）加密成数字信封
     */
    EncryptInfo encrypt(String content, String algorithm, String publicKeyBase64, String privateKeyBase64);

    /**
     * Counterpart of encrypt. It takes the ciphertext, the algorithm name and the random key.
     */
    String decrypt(String encryptContent, String algorithm, String randomKey);

    String signByPublicKey(String content, String publicKeyBase64);

    String signByPrivateKey(String content, String privateKeyBase64);

    String unSignByPublicKey(String signedContent, String publicKeyBase64);

    String unSignByPrivateKey(String signedContent, String privateKeyBase64);

    /**
     * authType and certType are the two parts that CertKeyUtil joins into the certMaps key of
     * Open3rdappsDto.
     */
    CertificateInfo getRsaKey(String accountId, Long thirdId, String authType, String certType);

    Open3rdappsDto getOpen3rdappsDtoBy(String accountId, Long thirdId);

    String signing(SignInfoDto signInfo);

    /**
     * Unlike signing, this takes the signing key as an explicit argument.
     */
    String signingBySha256(String signKey, SignInfoDto signInfoDto);

    <T> Object resultHandle(ResponseSecurityDto<T> responseSecurityDto);
}
