/*
 * Producer contract for a queue: publish a message with its scheduling metadata, or delete one
 * message by id.
 */
package kd.bos.openapi.base.queue;

import java.util.Date;

public interface OpenQueue {

    void publish(long msgId, String queue, OpenQueueType type, OpenQueuePriority priority, Date scheduleTime, int deliveryCount, Object msg, long reqId, String remark);

    void deleteByMsgId(String queue, long id);
}
