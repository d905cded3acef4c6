/*
 * Contract for signing and verification: HMAC-SHA256 over text, public- and private-key sign and
 * unsign operations, signing of SignInfoDto payloads, signature checks on SignInfo, and JWT
 * creation and verification from JwtInfo.
 */
package kd.bos.openapi.base.security.sign;

import java.security.PrivateKey;
import java.security.PublicKey;

import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.service.authorize.model.SignInfo;

/**
 * 签名、验签与JWT服务
 */
public interface SignService {

    String signBySha256(String content, String key);

    /**
     * Each key-based operation comes in two forms, taking either a key object or its Base64 text.
     */
    String signByPublicKey(String content, PublicKey publicKey);

    String signByPublicKey(String content, String publicKeyBase64);

    String signByPrivateKey(String content, PrivateKey privateKey);

    String signByPrivateKey(String content, String privateKeyBase64);

    String unSignByPublicKey(String signedContent, PublicKey publicKey);

    String unSignByPublicKey(String signedContent, String publicKeyBase64);

    String unSignByPrivateKey(String signedContent, PrivateKey privateKey);

    String unSignByPrivateKey(String signedContent, String privateKeyBase64);

    String signing(SignInfoDto signInfo);

    String signingBySha256(String signKey, SignInfoDto signInfo);

    boolean vertifySign(SignInfo signInfo);

    <T> String generateJWTToken(JwtInfo<T> jwtInfo);

    <T> T versifyJWTToken(JwtInfo<T> jwtInfo);
}
