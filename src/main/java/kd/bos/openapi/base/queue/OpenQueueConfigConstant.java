/*
 * Shared tuning constants for the queue service: a host-tag config key, queue sizes, timeouts in
 * seconds, and default thread counts with their config keys.
 */
package kd.bos.openapi.base.queue;

public interface OpenQueueConfigConstant {
    String QueueHostTagKey = "open.mq.host.tag";

    int MAX_EVENT_IN_QUEUE = 15;                    // 队列里最多放15条数据
    /**
     * The timeouts are in seconds: 300 is 5 minutes and 1800 is 30 minutes.
     */
    int QUEUE_EMPTY_LOADDB_TIMEOUT = 300;           // 5min
    int QUEUE_EMPTY_QUERY_TIMEOUT = 60;
    int QUERY_QUEUE_COUNT = 50;
    int UNACT_QUEUE_TIMEOUT = 1800;                 // 30min
    int QUEUE_STATUS_UPDATE_INTVAL = 300;           // 5min
    int WORKER_STATUS_UPDATE_INTVAL = 300;          // 5min
    int WORKER_OFFLINE_TIMEOUT = 1800;              // 30min
    /**
     * 3 * 86400L is 259200 seconds, or three days. The L suffix makes the multiplication use long
     * arithmetic.
     */
    long CLEAR_FINISH_ITEM_TIMEOUT = 3 * 86400L;
    long CLEAR_ALL_ITEM_TIMEOUT = 7 * 86400L;
    long CLEAR_ASYNCAPI_DATA_TIMEOUT = 3 * 86400L;

    int MAX_WORK_THREAD = 8;                        // 最大工作线程数,默认8
    String CONFIG_KEY_MAX_WORK_THREAD = "OpenApi.Queue.MaxWorkThread";
    int MAX_MAIN_THREAD = 2;                        // 最大主调度线程数,默认2
    String CONFIG_KEY_MAX_MAIN_THREAD = "OpenApi.Queue.MaxMainThread";
}
