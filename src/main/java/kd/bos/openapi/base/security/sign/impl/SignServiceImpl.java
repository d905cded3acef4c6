/*
 * Signs, encrypts and decrypts content for open API third-party apps, checks request signatures,
 * and issues and parses JWTs. The RSA methods accept either a key object or a Base64 key string;
 * each string form parses the key and delegates to its object form, and failures are rethrown as
 * OpenApiException with Data_Invalid. signing and vertifySign load the app record by thirdId, or
 * else by app number. They decode the stored digest key when the encrypter reports it as
 * encrypted, then apply HMAC-SHA256 to a string built from dateTime, nonce and content.
 * generateJWTToken and versifyJWTToken choose HMAC or RSA from the app's jwtSignType; when no
 * expiry is given, a token expires at the current time plus a per-tenant timeout.
 */
package kd.bos.openapi.base.security.sign.impl;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.sign.SignService;
import kd.bos.openapi.base.util.JWTUtils;
import kd.bos.openapi.base.util.ShaSignUtils;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.security.CertKeyUtil;
import kd.bos.openapi.security.model.CertificateInfo;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.service.authorize.model.SignInfo;
import kd.bos.session.RSAUtils;
import kd.bos.session.SystemPropertyUtils;

public class SignServiceImpl implements SignService {
    private static final Log log = LogFactory.getLog(SignServiceImpl.class);
    /**
     * Name of the tenant system property that sets the token lifetime in seconds; getTokenTimeout
     * reads it.
     */
    private static String APP_TOKEN_TIMEOUT_KEY =  "apptoken.timeout";
    /**
     * Fallback lifetime in seconds when the property yields no value: 7200 seconds, which is two
     * hours.
     */
    private static int DEFAULT_TIMEOUT = 7200;

    /**
     * HMAC-SHA256 签名
     * @param content
     * @param key
     * @return
     */
    @Override
    public String signBySha256(String content, String key){
        // Returned only when the HMAC helper completes; any exception it throws is wrapped, so the
        // empty initial value never reaches callers through the catch path.
        String signData = "";
        try {
            signData = ShaSignUtils.HMACSHA256StrByKey(content, key);
        }catch (Exception e){
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "SignServiceImpl.signBySha256 error:" + e.getMessage());
        }
        return signData;
    }

    /**
     * 公钥进行签名
     * @param content 加密/签名的内容
     * @param publicKey 公钥
     * @return
     */
    @Override
    public String signByPublicKey(String content, PublicKey publicKey){
        // Empty content returns "" before the key is checked, so a null key paired with empty
        // content does not throw.
        if (StringUtil.isEmpty(content)){
            return "";
        }
        if (publicKey == null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "SignServiceImpl.signByPublicKey not support publicKey is null");
        }
        try {
            // RSA encryption with the public key; only the matching private key can recover the
            // plaintext, through unSignByPrivateKey.
            return RSAEncrypterUtil.encrypt(content, publicKey);
        }catch (Exception e){
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "SignServiceImpl.signByPublicKey error:" + e.getMessage());
        }
    }

    /**
     * 公钥进行签名
     * @param content 加密/签名的内容
     * @param publicKeyBase64 公钥base64
     * @return
     */
    @Override
    public String signByPublicKey(String content, String publicKeyBase64){
        if (StringUtil.isEmpty(content)){
            return "";
        }
        if (StringUtil.isEmpty(publicKeyBase64)){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "SignServiceImpl.signByPublicKey not support publicKeyBase64 is null");
        }
        PublicKey publicKey = null;
        try {
            // Parsing happens inside the try, so a malformed Base64 key becomes an
            // OpenApiException; an OpenApiException thrown by the delegate is caught here and
            // wrapped once more.
            publicKey = RSAEncrypterUtil.getPublicKey(publicKeyBase64);
            return signByPublicKey(content, publicKey);
        }catch (Exception e){
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "SignServiceImpl.signByPublicKey error:" + e.getMessage());
        }
    }

    /**
     * 私钥进行签名
     * @param content 加密/签名的内容
     * @param privateKey 私钥
     * @return
     */
    @Override
    public String signByPrivateKey(String content, PrivateKey privateKey){
        if (StringUtil.isEmpty(content)){
            return "";
        }
        if (privateKey == null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "SignServiceImpl.signByPrivateKey not support privateKey is null");
        }
        try {
            // RSA encryption with the private key; the matching public key recovers the plaintext
            // through unSignByPublicKey.
            return RSAEncrypterUtil.encrypt(content, privateKey);
        }catch (Exception e){
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "SignServiceImpl.signByPrivateKey error:" + e.getMessage());
        }

    }

    /**
     * 私钥进行签名
     * @param content 加密/签名的内容
     * @param privateKeyBase64 私钥base64
     * @return
     */
    @Override
    public String signByPrivateKey(String content, String privateKeyBase64){
        if (StringUtil.isEmpty(content)){
            return "";
        }
        if (StringUtil.isEmpty(privateKeyBase64)){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "SignServiceImpl.signByPrivateKey not support privateKeyBase64 is null");
        }
        PrivateKey privateKey = null;
        try {
            // Same parse-then-delegate pattern as the public-key string overload, including the
            // second wrapping of delegate exceptions.
            privateKey = RSAEncrypterUtil.getPrivateKey(privateKeyBase64);
            return signByPrivateKey(content, privateKey);
        }catch (Exception e){
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "SignServiceImpl.signByPrivateKey error:" + e.getMessage());
        }
    }

    /**
     * 公钥进行解密
     * @param signedContent 加密/签名的内容
     * @param publicKey 公钥
     * @return
     */
    @Override
    public String unSignByPublicKey(String signedContent, PublicKey publicKey){
        if (StringUtil.isEmpty(signedContent)){
            return "";
        }
        if (publicKey == null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "SignServiceImpl.unSignByPublicKey not support publicKey is null");
        }
        try {
            // Decrypts content produced by signByPrivateKey with the paired key.
            return RSAEncrypterUtil.decrypt(signedContent, publicKey);
        }catch (Exception e){
            // The cause is attached to the new exception, but its message is not appended here,
            // unlike the sibling methods.
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "SignServiceImpl.unSignByPublicKey error:");
        }
    }

    /**
     * 公钥进行解密
     * @param signedContent 加密/签名的内容
     * @param publicKeyBase64 公钥
     * @return
     */
    @Override
    public String unSignByPublicKey(String signedContent, String publicKeyBase64){
        if (StringUtil.isEmpty(signedContent)){
            return "";
        }
        if (StringUtil.isEmpty(publicKeyBase64)){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "SignServiceImpl.unSignByPublicKey not support publicKeyBase64 is null");
        }
        PublicKey publicKey = null;
        try {
            // The delegate repeats the empty-content and null-key checks, which cannot fail at
            // this point because both were checked above.
            publicKey = RSAEncrypterUtil.getPublicKey(publicKeyBase64);
            return unSignByPublicKey(signedContent, publicKey);
        }catch (Exception e){
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "SignServiceImpl.unSignByPublicKey error:" + e.getMessage());
        }

    }

    /**
     * 私钥进行解密
     * @param signedContent 加密/签名的内容
     * @param privateKey 私钥
     * @return
     */
    @Override
    public String unSignByPrivateKey(String signedContent, PrivateKey privateKey){
        if (StringUtil.isEmpty(signedContent)){
            return "";
        }
        if (privateKey == null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "SignServiceImpl.unSignByPrivateKey not support privateKey is null");
        }
        try {
            // Decrypts content produced by signByPublicKey with the paired key.
            return RSAEncrypterUtil.decrypt(signedContent, privateKey);
        }catch (Exception e){
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "SignServiceImpl.unSignByPrivateKey error:" + e.getMessage());
        }
    }

    /**
     * 私钥进行解密
     * @param signedContent 加密/签名的内容
     * @param privateKeyBase64 私钥base64
     * @return
     */
    @Override
    public String unSignByPrivateKey(String signedContent, String privateKeyBase64){
        if (StringUtil.isEmpty(signedContent)){
            return "";
        }
        if (StringUtil.isEmpty(privateKeyBase64)){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "SignServiceImpl.unSignByPrivateKey not support privateKeyBase64 is null");
        }
        PrivateKey privateKey = null;
        try {
            privateKey = RSAEncrypterUtil.getPrivateKey(privateKeyBase64);
            return unSignByPrivateKey(signedContent, privateKey);
        }catch (Exception e){
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "SignServiceImpl.unSignByPrivateKey error:" + e.getMessage());
        }
    }

    /**
     * 根据thirdApp参数，选择不同的签名算法进行签名
     * @param signInfo
     * @return
     */
    @Override
    public String signing(SignInfoDto signInfo) {
        // accountId is required because both third-party lookups below are keyed on it together
        // with the app identifier.
        if(signInfo == null || StringUtil.isEmpty(signInfo.getAccountId())){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, " signing params error");
        }
        String accountId = signInfo.getAccountId();
        // Stays this fresh instance when neither thirdId nor thirdAppNumber is set; thirdId wins
        // when both are present.
        Open3rdappsDto thirdApp = new Open3rdappsDto();
        if (signInfo.getThirdId() != null){
            thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndThirdId(accountId, signInfo.getThirdId());
        }else if (StringUtil.isNotEmpty(signInfo.getThirdAppNumber())){
            thirdApp  = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, signInfo.getThirdAppNumber());
        }

        String currentSignature = "";
        if (thirdApp.getDigestSignType() == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's digestSignType is null");
        }
        // Only digestSignType 1, which is HMAC-SHA256 through signBySha256, is handled; any other
        // value throws.
        switch (thirdApp.getDigestSignType()){
            case 1:
                String digestSignKey = thirdApp.getDigestSignKey();
                String singKeyDecode = "";
                // The stored key may be encrypted at rest, so it is decoded only when the
                // encrypter recognises it; otherwise the stored text is used directly as the HMAC
                // key.
                if (EncrypterFactory.getEncrypter().isEncrypted(digestSignKey)){
                    singKeyDecode = EncrypterFactory.getEncrypter().decode(digestSignKey);
                }else{
                    singKeyDecode = digestSignKey;
                }
                // The string to sign is assembled from dateTime, nonce and content; sender and
                // verifier must supply identical values in these three fields or the digests
                // differ.
                StringBuilder sb = ShaSignUtils.getSignatureString(signInfo.getDateTime(), signInfo.getSignatureNonce(), signInfo.getContent());
                currentSignature = signBySha256(sb.toString(), singKeyDecode);
                break;
            default:
                // 暂时不支持其它签名算法
                throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's DigestSignType is invalid");
        }

        return currentSignature;
    }

    /**
     * 基于密钥进行签名
     * @param singKey 动态密钥
     * @param signInfo
     * @return
     */
    @Override
    public String signingBySha256(String singKey, SignInfoDto signInfo) {
        // Uses the same canonical string as signing, but the caller supplies the key, which skips
        // the app lookup and key decoding; a null signInfo raises NullPointerException here.
        StringBuilder sb = ShaSignUtils.getSignatureString(signInfo.getDateTime(), signInfo.getSignatureNonce(), signInfo.getContent());
        return signBySha256(sb.toString(), singKey);
    }

    /**
     * 根据thirdApp配置验证签名
     * @param signInfo  dateTime, signatureNonce, content, signature, accountId, thirdId, thirdAppNumber
     * @return
     */
    @Override
    public boolean vertifySign(SignInfo signInfo) {
        // Stays false unless the recomputed digest matches the supplied signature byte for byte.
        boolean result = false;
        if (signInfo == null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the signInfo is invalid");
        }

        // Same lookup precedence as signing: thirdId first, then app number. accountId is passed
        // through unchecked.
        Open3rdappsDto thirdApp = new Open3rdappsDto();
        if (signInfo.getThirdId() != null){
            thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndThirdId(signInfo.getAccountId(), signInfo.getThirdId());
        }else if (StringUtil.isNotEmpty(signInfo.getThirdAppNumber())){
            thirdApp  = ThirdAppSecurityUtil.getThirdByAccountAndAppId(signInfo.getAccountId(), signInfo.getThirdAppNumber());
        }

        if (thirdApp.getDigestSignType() == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's digestSignType is null");
        }
        switch (thirdApp.getDigestSignType()){
            case 1:
                // A null digest key is rejected before the encrypter is asked to inspect it.
                if (thirdApp == null || thirdApp.getDigestSignKey()== null) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's digest key is invalid");
                }
                String digestSignKey = thirdApp.getDigestSignKey();
                String singKeyDecode = "";
                // Same at-rest decoding as in signing, so both sides derive the same HMAC key from
                // one stored value.
                if (EncrypterFactory.getEncrypter().isEncrypted(digestSignKey)){
                    singKeyDecode = EncrypterFactory.getEncrypter().decode(digestSignKey);
                }else{
                    singKeyDecode = digestSignKey;
                }

                String signature = signInfo.getSignature();
                // Rebuilds the canonical string from the incoming fields so the digest can be
                // recomputed server-side.
                StringBuilder sb = ShaSignUtils.getSignatureString(signInfo.getDateTime(), signInfo.getSignatureNonce(), signInfo.getContent());
                String currentSignature = signBySha256(sb.toString(), singKeyDecode);
                // The key is re-encoded by the encrypter before it is logged, and logging happens
                // only when the security log switch is on.
                if (ApiSecurityFactory.isSecurityLogOpen()) {
                    log.info("------traceId:" + RequestContext.get().getTraceId() + "--signType:" + thirdApp.getDigestSignType()
                            + " signKey:" + EncrypterFactory.getEncrypter().encode(singKeyDecode) + " currentSignature:" + currentSignature + " signature:" + signature);
                }
                // MessageDigest.isEqual compares the whole arrays without stopping at the first
                // differing byte; the null check makes a missing signature yield false instead of
                // an exception.
                if (signature != null && MessageDigest.isEqual(currentSignature.getBytes(StandardCharsets.UTF_8),
                        signature.getBytes(StandardCharsets.UTF_8))){
                    result = true;
                }
                break;
            default:
                throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's DigestSignType is invalid");
        }
       return result;
    }

    /**
     * 根据thirdApp配置，生成不同的token
     * @param jwtInfo
     * @param <T>
     * @return
     */
    @Override
    public <T> String generateJWTToken(JwtInfo<T> jwtInfo) {
        if (jwtInfo == null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the jwtInfo is invalid");
        }
        String accountId = jwtInfo.getAccountId();
        String appId = jwtInfo.getThirdAppNumber();
        T userInfo = jwtInfo.getData();
        // The tenant comes from jwtInfo, else from the request context, and otherwise stays empty;
        // it is used only to look up the default token lifetime.
        String tenantId = "";
        if (StringUtil.isNotEmpty(jwtInfo.getTenantId())){
            tenantId = jwtInfo.getTenantId();
        }else if(RequestContext.get() != null){
            tenantId = RequestContext.get().getTenantId();
        }

        // Lookup is by app number only; unlike signing there is no thirdId path.
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, appId);
        if (ApiSecurityFactory.isSecurityLogOpen()) {
            log.info("--------traceId:" + RequestContext.get().getTraceId() + "jwt generate signType:" + thirdApp.getJwtSignType());
        }

        String jwt = "";
        long expireTime = 0;
        // A non-zero explicit expiry is passed to the JWT helper unchanged, so it must take the
        // same form as getExpiredTime's result, an epoch-millisecond instant; null or 0 falls back
        // to the tenant default.
        if (jwtInfo.getExpires() != null && jwtInfo.getExpires().longValue() != 0){
            expireTime = jwtInfo.getExpires();
        }else {
            expireTime = getExpiredTime(tenantId);
        }
        if (thirdApp.getJwtSignType() == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's jwtSignType is null");
        }
        try {
            // Type 1 signs with the app's HMAC key and type 2 signs with the RSA private key from
            // the app's certificate map; any other type throws, and that exception is rewrapped by
            // the catch below.
            switch (thirdApp.getJwtSignType()){
                case 1:
                    String jwtShaKey = thirdApp.getJwtShaKey();
                    String singKeyDecode = "";
                    // The JWT HMAC key is decoded only when stored encrypted, mirroring the digest
                    // key handling.
                    if (EncrypterFactory.getEncrypter().isEncrypted(jwtShaKey)){
                        singKeyDecode = EncrypterFactory.getEncrypter().decode(jwtShaKey);
                    }else{
                        singKeyDecode = jwtShaKey;
                    }
                    jwt = JWTUtils.generateJWTByMapParameters(userInfo, singKeyDecode, expireTime);
                    if (ApiSecurityFactory.isSecurityLogOpen()) {
                        log.info("--------traceId:" + RequestContext.get().getTraceId() + "jwt singKey:"
                                + EncrypterFactory.getEncrypter().encode(singKeyDecode) + " expireTime:" + expireTime);
                    }
                    break;
                case 2:
                    Map<String, CertificateInfo> certificateInfoMap = thirdApp.getCertMaps();
                    // Map key built from the JWT strategy code and "2"; versifyJWTToken builds the
                    // same key, so both read the same certificate entry.
                    String certKey = CertKeyUtil.getCertKey(StrategyTypeCodeEnum.JWT_AUTH_CODE,"2");
                    CertificateInfo certificateInfo = certificateInfoMap.get(certKey);
                    if (certificateInfo == null || StringUtil.isEmpty(certificateInfo.getPublicKeyBase64())){
                        throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's RSA private key is invalid");
                    }
                    String privateKeyDecode = "";
                    // The private key may also be encrypted at rest and is decoded before parsing.
                    if (EncrypterFactory.getEncrypter().isEncrypted(certificateInfo.getPrivateKeyBase64())){
                        privateKeyDecode = EncrypterFactory.getEncrypter().decode(certificateInfo.getPrivateKeyBase64());
                    }else{
                        privateKeyDecode = certificateInfo.getPrivateKeyBase64();
                    }
                    // Parses the decoded Base64 text into a PrivateKey for RSA JWT signing.
                    PrivateKey key = RSAUtils.getPrivateKeyBase64(privateKeyDecode);
                    jwt = JWTUtils.generateRSAJWTByMapParameters(userInfo, key, expireTime);
                    if (ApiSecurityFactory.isSecurityLogOpen()) {
                        log.info("--------traceId:" + RequestContext.get().getTraceId() + "jwt pKey:"
                                + EncrypterFactory.getEncrypter().encode(privateKeyDecode) + " expireTime:" + expireTime);
                    }
                    break;
                default:
                    // 暂时不支持其它签名算法
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's jwtSignType is invalid");
            }
        }catch (Exception e){
            // Every exception from the switch, including the OpenApiExceptions thrown inside it,
            // is rethrown with only its message; the original exception is not attached as a
            // cause.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "generateJWTToken error:" + e.getMessage());
        }

        if (ApiSecurityFactory.isSecurityLogOpen()) {
            log.info("--------traceId:" + RequestContext.get().getTraceId() + "jwt:" + jwt);
        }

        return jwt;
    }

    /**
     * 根据thirdApp配置解析token
     * @param jwtInfo
     * @param <T>
     * @return
     */
    @Override
    public <T> T versifyJWTToken(JwtInfo<T> jwtInfo) {
        if (jwtInfo == null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the jwtInfo is invalid");
        }
        String accountId = jwtInfo.getAccountId();
        String appId = jwtInfo.getThirdAppNumber();
        String jwt = jwtInfo.getJwt();

        // Uses the same app-number lookup as generateJWTToken, so a token verifies only against
        // the configuration of the app that issued it.
        Open3rdappsDto thirdApp = ThirdAppSecurityUtil.getThirdByAccountAndAppId(accountId, appId);
        T result = null;
        if (thirdApp.getJwtSignType() == null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's jwtSignType is null");
        }
        if (ApiSecurityFactory.isSecurityLogOpen()) {
            log.info("--------traceId:" + RequestContext.get().getTraceId() + " jwt signType:" + thirdApp.getJwtSignType());
        }

        try {
            switch (thirdApp.getJwtSignType()){
                case 1:
                    String jwtShaKey = thirdApp.getJwtShaKey();
                    // A missing HMAC key is rejected before decoding; the exception is then
                    // rewrapped by the catch below.
                    if (thirdApp == null || jwtShaKey== null) {
                        throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's jwtSha key is invalid");
                    }
                    String singKeyDecode = "";
                    if (EncrypterFactory.getEncrypter().isEncrypted(jwtShaKey)){
                        singKeyDecode = EncrypterFactory.getEncrypter().decode(jwtShaKey);
                    }else{
                        singKeyDecode = jwtShaKey;
                    }

                    // Unchecked cast: because of type erasure, a mismatch between the claims type
                    // and T appears at the caller's use site, not here.
                    result = (T)JWTUtils.getJWTClaimsByKey(singKeyDecode, jwt);
                    if (ApiSecurityFactory.isSecurityLogOpen()) {
                        log.info("--------traceId:" + RequestContext.get().getTraceId() + "jwt:" + jwt
                                + "jwt singKey:" + EncrypterFactory.getEncrypter().encode(singKeyDecode));
                    }
                    break;
                case 2:
                    Map<String, CertificateInfo> certificateInfoMap = thirdApp.getCertMaps();
                    String certKey = CertKeyUtil.getCertKey(StrategyTypeCodeEnum.JWT_AUTH_CODE,"2");
                    // Reads the same certificate entry that generateJWTToken used for signing,
                    // taking its public half here.
                    CertificateInfo certificateInfo = certificateInfoMap.get(certKey);
                    if (certificateInfo == null || StringUtil.isEmpty(certificateInfo.getPublicKeyBase64())){
                        throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's RSA public key is invalid");
                    }
                    String publicKeyDecode = "";
                    // The public key is decoded only when the encrypter reports it as encrypted at
                    // rest.
                    if (EncrypterFactory.getEncrypter().isEncrypted(certificateInfo.getPublicKeyBase64())){
                        publicKeyDecode = EncrypterFactory.getEncrypter().decode(certificateInfo.getPublicKeyBase64());
                    }else{
                        publicKeyDecode = certificateInfo.getPublicKeyBase64();
                    }
                    PublicKey key = RSAUtils.getPublicKeyBase64(publicKeyDecode);
                    // Verifies the RSA signature with the public key and returns the claims.
                    result = (T)JWTUtils.getJWTClaimsByPublicKey(key, jwt);
                    if (ApiSecurityFactory.isSecurityLogOpen()) {
                        log.info("--------traceId:" + RequestContext.get().getTraceId() + "jwt:" + jwt + "jwt pubKey:"
                                + EncrypterFactory.getEncrypter().encode(publicKeyDecode));
                    }
                    break;
                default:
                    // 暂时不支持其它签名算法
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, "the thirdApp's jwtSignType is invalid");
            }
        }catch (Exception e){
            // Like generateJWTToken, this keeps only the message, so a bad signature, an expired
            // token and a missing key all surface as Data_Invalid.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "versifyJWTToken error:" + e.getMessage());
        }

        if (ApiSecurityFactory.isSecurityLogOpen()) {
            // The claims are serialised with fastjson only for the log line, and only when the
            // security log is enabled.
            log.info("--------traceId:" + RequestContext.get().getTraceId() + "jwt result:" + JSON.toJSONString(result));
        }

        return result;
    }

    /**
     * Package-private helper that reads the tenant's lifetime property in seconds, passing
     * DEFAULT_TIMEOUT as the fallback value.
     */
    static int getTokenTimeout(String tenantId){
        return SystemPropertyUtils.getInteger(tenantId, APP_TOKEN_TIMEOUT_KEY, DEFAULT_TIMEOUT);
    }

    private long getExpiredTime(String tenantId){
        // The same +8 offset is used in both conversions, so it cancels out; the result is the
        // current instant plus the timeout.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.of("+8"));
        now = now.plusSeconds(getTokenTimeout(tenantId));
        // Example: a timeout of 7200 gives the current epoch milliseconds plus 7,200,000.
        long epochMillis = now.toInstant(ZoneOffset.of("+8")).toEpochMilli();
        return epochMillis;
    }
}
