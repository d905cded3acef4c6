/*
 * Creates and reads JWTs with the auth0 library, signing with an HMAC key (HS256) or an RSA
 * private key (RS256) and verifying with the matching key. Claims go in through a JSON round trip
 * to a Map and come back as the decoded payload JSON.
 */
package kd.bos.openapi.base.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * JWT生成与解析：HS256（密钥）与RS256（RSA密钥对）
 */
public class JWTUtils {

    /**
     * @param claims 载荷，Map或可转为JSON对象的值
     * @param key HMAC密钥
     * @param expireTime 过期时间（毫秒时间戳）
     */
    public static String generateJWTByMapParameters(Object claims, String key, long expireTime) {
        return JWT.create().withPayload(toClaims(claims)).withExpiresAt(new Date(expireTime))
                .sign(Algorithm.HMAC256(key));
    }

    public static String generateRSAJWTByMapParameters(Object claims, PrivateKey key, long expireTime) {
        // Signing needs only the private key, so null fills the public slot; a key that is not an
        // RSAPrivateKey fails the cast with ClassCastException.
        return JWT.create().withPayload(toClaims(claims)).withExpiresAt(new Date(expireTime))
                .sign(Algorithm.RSA256(null, (RSAPrivateKey) key));
    }

    /**
     * 校验签名与有效期，返回载荷Map；过期或签名不符时抛出异常
     */
    public static Object getJWTClaimsByKey(String key, String jwt) {
        return getClaims(JWT.require(Algorithm.HMAC256(key)).build().verify(jwt).getPayload());
    }

    public static Object getJWTClaimsByPublicKey(PublicKey key, String jwt) {
        // Verification needs only the public key, so null fills the private slot.
        return getClaims(JWT.require(Algorithm.RSA256((RSAPublicKey) key, null)).build().verify(jwt).getPayload());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toClaims(Object claims) {
        // With null claims the token carries only the expiry claim.
        if (claims == null) {
            return new HashMap<>();
        }
        // 小数按Double读出（JWT库不接受BigDecimal）
        return (Map<String, Object>) JSON.parseObject(JSON.toJSONString(claims), Map.class,
                JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.mask);
    }

    private static Map<String, Object> getClaims(String payload) {
        // The payload segment is Base64url text; it is decoded as UTF-8 and parsed into a JSON
        // object, which is a Map.
        return JSON.parseObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
    }
}
