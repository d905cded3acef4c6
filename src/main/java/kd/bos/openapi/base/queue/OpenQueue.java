package kd.bos.openapi.base.queue;

import java.util.Date;

public interface OpenQueue {

    void publish(long reqId, String remark, OpenQueueType type, OpenQueuePriority priority, Date scheduleTime, int retry, Object data, long id, String queue);

    void deleteByMsgId(String queue, long id);
}
