package kd.bos.openapi.base.queue;

public interface OpenQueueExecutor {

    /**
     * 判断是否能处理该Item
     */
    default boolean canHandle(OpenQueueItem item) {
        // By default every item is accepted. Override this to limit which items this executor
        // takes.
        return true;
    }

    /**
     * Queue消息处理接口
     *
     * @param item     queue msg body
     * @param consumer msg consumer
     */
    default void handle(OpenQueueItem item, OpenQueueConsumer consumer) {
    }
}
