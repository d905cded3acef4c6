/*
 * Provides the anti-replay check used by digest and signature authentication. A request passes
 * only if its signature is present, its time falls within a configurable window of server time and
 * its nonce has not been seen within twice that window. Each failure throws an OpenApiException
 * with HTTP_UNAUTHORIZED instead of returning a result.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.session.SystemPropertyUtils;

/**
 * 摘要认证与签名认证共用的防重放校验
 */
public abstract class AbstractAuthCheckService {

    /**
     * 请求时间与服务器时间允许相差的秒数
     */
    public static final String SIGN_TIMEOUT_KEY = "openapi.sign.timeout";

    /**
     * Used when the tenant has no openapi.sign.timeout setting: 300 seconds either side of server
     * time.
     */
    private static final int DEFAULT_SIGN_TIMEOUT = 300;

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Nonce counters are stored in the distributed cache under this prefix plus the nonce.
     */
    private static final String NONCE_KEY = "SIGN_NONCE_";

    /**
     * 校验签名、随机数和签名时间，随机数在有效期内只能使用一次
     */
    public void checkDateTimeAndSignture(String signature, String signatureNonce, String dateTime, String accountId) {
        // An empty signature is refused before the nonce is counted, so it uses up no cache entry.
        if (StringUtil.isEmpty(signature)) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("认证不通过，签名为空。",
                    "AbstractAuthCheckService_0", ResSystemType.BASE.getType()));
        }
        // With no request context the tenant is null, and that null is passed on to the timeout
        // lookup.
        String tenantId = RequestContext.get() == null ? null : RequestContext.get().getTenantId();
        checkNonceAndTime(signatureNonce, dateTime, tenantId, accountId);
    }

    /**
     * 防重放：时间须在允许的范围内，随机数在该范围内只接受一次
     * @param nonce 随机数
     * @param dateTime 时间，yyyy-MM-dd HH:mm:ss 或毫秒/秒时间戳
     * @param tenantId 租户，读取配置用
     * @param cacheAccountId 记录随机数的缓存分区
     */
    public static void checkNonceAndTime(String nonce, String dateTime, String tenantId, String cacheAccountId) {
        if (StringUtil.isEmpty(nonce) || StringUtil.isEmpty(dateTime)) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("认证不通过，随机数或时间为空。",
                    "AbstractAuthCheckService_1", ResSystemType.BASE.getType()));
        }
        int timeout = SystemPropertyUtils.getInteger(tenantId, SIGN_TIMEOUT_KEY, DEFAULT_SIGN_TIMEOUT);
        // With timeout 300 the limit is 300000 ms, so a request time 299 seconds ahead of or
        // behind the server passes and 301 seconds fails.
        if (Math.abs(System.currentTimeMillis() - toMillis(dateTime)) > timeout * 1000L) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("认证不通过，请求时间已过期。",
                    "AbstractAuthCheckService_2", ResSystemType.BASE.getType()));
        }
        // 时间可前后偏差timeout秒，随机数记住两倍时长
        if (DistributeCacheUtil.inc(NONCE_KEY + nonce, cacheAccountId, timeout * 2) > 1) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("认证不通过，随机数已使用过。",
                    "AbstractAuthCheckService_3", ResSystemType.BASE.getType()));
        }
    }

    private static long toMillis(String dateTime) {
        String time = dateTime.trim();
        try {
            // Digits only means a timestamp. Up to 10 digits is read as seconds and multiplied by
            // 1000, for example 1234567890 becomes 1234567890000 ms; longer values are taken as
            // milliseconds.
            if (time.chars().allMatch(Character::isDigit)) {
                long value = Long.parseLong(time);
                return time.length() <= 10 ? value * 1000L : value;
            }
            // Formatted times are read in the server's default zone.
            return LocalDateTime.parse(time, DateTimeFormatter.ofPattern(TIME_FORMAT))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException | NumberFormatException e) {
            // Unparsable text, including digit strings too long for a long, ends up here as an
            // authentication failure that quotes the received value.
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, String.format(ResManager.loadKDString(
                    "认证不通过，时间格式错误：%s", "AbstractAuthCheckService_4", ResSystemType.BASE.getType()), dateTime));
        }
    }
}
