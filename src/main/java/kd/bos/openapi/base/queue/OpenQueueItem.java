/*
 * Mutable bean for one queued message: its id, lifecycle status, type, priority, scheduled run
 * time, queue name, payload, delivery count, request id, queue tag, request context, error text
 * and remark. It contains no logic, and every accessor reads or writes one field directly.
 */
package kd.bos.openapi.base.queue;

import java.util.Date;

/*
 * QueueItem
 *
 */
public class OpenQueueItem {
    /**
     * Primitive field, so an item that has not been filled in reports id 0 rather than null.
     */
    private long id;
    /**
     * Null until setStatus is called. The values come from OpenQueueItemStatus, from C1 (Create)
     * through F1 (Finish).
     */
    private OpenQueueItemStatus status;
    private OpenQueueType type;
    private OpenQueuePriority priority;
    private Date scheduleTime;
    private String queue;
    /**
     * The payload is held as a String, although OpenQueue.publish accepts the message as an
     * Object.
     */
    private String data;
    /**
     * Defaults to 0 for a new item. This is the same count that publish receives as deliveryCount.
     */
    private int deliveryCount;
    private long reqId;
    private String queueTag;
    /**
     * An object reference that is held as given, unlike the plain scalar fields around it.
     */
    private OpenQueueRequestContext requestContext;
    /**
     * Separate from status: an item may carry an error text whatever status it has.
     */
    private String errMsg;
    private String remark;

    public OpenQueueRequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(OpenQueueRequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public OpenQueueItemStatus getStatus() {
        return status;
    }

    public void setStatus(OpenQueueItemStatus status) {
        this.status = status;
    }

    public OpenQueueType getType() {
        return type;
    }

    public void setType(OpenQueueType type) {
        this.type = type;
    }

    public OpenQueuePriority getPriority() {
        return priority;
    }

    public void setPriority(OpenQueuePriority priority) {
        this.priority = priority;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getDeliveryCount() {
        return deliveryCount;
    }

    public void setDeliveryCount(int deliveryCount) {
        this.deliveryCount = deliveryCount;
    }

    public long getReqId() {
        return reqId;
    }

    public void setReqId(long reqId) {
        this.reqId = reqId;
    }

    public String getQueueTag() {
        return queueTag;
    }

    public void setQueueTag(String queueTag) {
        this.queueTag = queueTag;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
