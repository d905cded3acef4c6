/*
 * Publishes messages into the database-backed queue table and deletes them by id. publish builds
 * an OpenQueueItem in status C1 with the calling user captured, stores it through
 * OpenDbQueueSaver, then hands it to OpenDbQueueNotifier, which starts it at once if it is already
 * due.
 */
package kd.bos.openapi.base.queue.impl.db;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.openapi.base.queue.OpenQueue;
import kd.bos.openapi.base.queue.OpenQueueItem;
import kd.bos.openapi.base.queue.OpenQueueItemStatus;
import kd.bos.openapi.base.queue.OpenQueuePriority;
import kd.bos.openapi.base.queue.OpenQueueRequestContext;
import kd.bos.openapi.base.queue.OpenQueueType;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.util.JSONUtils;

public class OpenDbQueueImpl implements OpenQueue {
    private String name;

    public String getName() {
        return this.name;
    }

    public OpenDbQueueImpl(String name) {
        this.name = name;
    }

    @Override
    public void publish(long msgId, String queue, OpenQueueType type, OpenQueuePriority priority, Date scheduleTime, int deliveryCount, Object msg, long reqId, String remark) {
        OpenQueueItem item = new OpenQueueItem();
        // A non-positive id means the caller has none, so a fresh one is generated.
        if (msgId <= 0) {
            msgId = ID.genLongId();
        }
        item.setId(msgId);
        item.setType(type);
        item.setQueue(queue);
        // A serialization failure is swallowed and leaves the item's data unset.
        try {
            item.setData(JSONUtils.toString(msg));
        } catch (Exception ignore) {

        }
        item.setStatus(OpenQueueItemStatus.C1);
        item.setScheduleTime(scheduleTime);
        item.setPriority(priority);
        item.setDeliveryCount(deliveryCount);
        item.setReqId(reqId);
        item.setErrMsg("");
        item.setRemark(remark);

        // User id and name travel with the item so that OpenDbQueueLoader.handle can restore them
        // on a worker thread that has no user.
        OpenQueueRequestContext rc = new OpenQueueRequestContext();
        rc.setUserId(RequestContext.get().getUserId());
        rc.setUserName(RequestContext.get().getUserName());
        item.setRequestContext(rc);

        // The row is saved before notify because notify may pass the item straight to a worker,
        // and that worker claims it through the stored row.
        OpenDbQueueSaver.add(item);

        OpenDbQueueNotifier.notify(item);
    }

    @Override
    public void deleteByMsgId(String queue, long msgId) {
        // Both id and queue name must match, so the same id under another queue is left in place.
        String sql = "DELETE FROM t_openapi_queue WHERE fid=? and fqueue=?";
        DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql, new Object[]{msgId, queue});
    }
}
