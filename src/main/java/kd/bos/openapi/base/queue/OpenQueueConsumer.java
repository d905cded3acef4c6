package kd.bos.openapi.base.queue;

/**
 * OpenQueueConsumer, Receive Queue Msg
 *
 */
public interface OpenQueueConsumer<T> {
    /**
     * public queue msg consume interface
     *
     * @param msg     msg Body
     * @param id      msg Id
     * @param resend  if the msg resend.
     * @param context queueContext, mainly for queue ack
     */
    void onMessage(T msg, long id, boolean resend, OpenQueueAcker context);
}
