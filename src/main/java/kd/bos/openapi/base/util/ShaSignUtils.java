/*
 * Builds the text to sign from timestamp, nonce and content, and signs text with HMAC-SHA256 into
 * lowercase hex.
 */
package kd.bos.openapi.base.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * HMAC-SHA256签名工具
 */
public class ShaSignUtils {

    private static final String HMAC_SHA256 = "HmacSHA256";

    /**
     * 待签名串：时间戳、随机数、内容，以换行分隔
     */
    public static StringBuilder getSignatureString(String timestamp, String nonce, String content) {
        StringBuilder sb = new StringBuilder();
        // For timestamp "1", nonce "a" and content "b" the result is "1\na\nb"; a null part
        // appends the text "null".
        sb.append(timestamp).append('\n').append(nonce).append('\n').append(content);
        return sb;
    }

    /**
     * HMAC-SHA256签名，结果为小写十六进制
     */
    public static String HMACSHA256StrByKey(String content, String key) throws Exception {
        Mac mac = Mac.getInstance(HMAC_SHA256);
        // The key and the content are both read as UTF-8 bytes.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
        return Hex.encodeHexString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }
}
