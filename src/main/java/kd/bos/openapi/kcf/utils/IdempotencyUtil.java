/*
 * Cleanup entry point for idempotency keys whose only effect is writing one info log line.
 */
package kd.bos.openapi.kcf.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * API防重复提交（幂等）键的维护
 */
public class IdempotencyUtil {

    private static final Log log = LogFactory.getLog(IdempotencyUtil.class);

    /**
     * 清理过期的幂等键。
     * 幂等键（API_Idempotency-Key、API_HASH_Idempotency-Key）只写在分布式缓存中，写入时即带有效期，
     * 过期后由缓存自行移除；没有保存在数据库中的幂等记录，因此这里无需删除任何数据。
     */
    public static void clearExpireDbIdempotencyKey(Object arg) {
        // The argument is never read, and no state is changed.
        log.info("OpenApi idempotency keys are kept in the distributed cache with an expiry; no DB records to clear.");
    }
}
