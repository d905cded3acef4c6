/*
 * Starts a newly published item once it is due: it is first offered to this node's loader, and if
 * no worker is free the item id is broadcast so that other nodes can try to run it.
 */
package kd.bos.openapi.base.queue.impl.db;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.openapi.base.queue.OpenQueueItem;

public class OpenDbQueueNotifier {
    private static final Log log = LogFactory.getLog(OpenDbQueueNotifier.class);
    private static long lastNotifyDate = 0L;

    public static void notify(OpenQueueItem item) {

        Date now = new Date();
        // An item scheduled in the future is left for a regular database load.
        if (now.compareTo(item.getScheduleTime()) < 0) return; // toSchedule

        if (OpenDbQueueMgr.getLoader().runNow(item)) {
            return;
        }

        // A broadcast is sent only when more than 3000 ms have passed since the last one recorded
        // in this process.
        if (System.currentTimeMillis() - lastNotifyDate > 3000) {
            lastNotifyDate = System.currentTimeMillis();
            Object[] params = new Object[]{RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), item.getId()};
            BroadcastService.broadcastMessageWithApp("open", OpenDbQueueNotifier.class.getName(), "broadcastNotify", params);
        }
    }

    public static void broadcastNotify(String tenantId, String accountId, long msgId) {
        RequestContextInfo rc = new RequestContextInfo(tenantId, accountId);
        // The tenant and account context is set up first so that getLoader picks that account's
        // loader and the reload query goes to the right database.
        try (AutoCloseable ignore = rc.setupThreadRequestContext()) {
            OpenDbQueueMgr.getLoader().runNow(msgId);
        } catch (Exception e) {
            log.error("Open-Exception：" + e.getMessage(), e);
        }
    }
}
