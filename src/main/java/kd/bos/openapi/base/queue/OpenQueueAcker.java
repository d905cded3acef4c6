package kd.bos.openapi.base.queue;

/**
 * Passed to consumers so each message id can be settled.
 */
public interface OpenQueueAcker {
    /**
     * mark msg as success
     */
    void ack(long id);

    /**
     * reject msg
     */
    void deny(long id, String errorMsg);

    /**
     * discard msg
     */
    void discard(long id, String errorMsg);
}
