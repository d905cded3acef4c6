/*
 * Logs each string message, prefixed with the class name, and does nothing else. The acker is
 * never called, so the message is neither acked nor discarded here.
 */
package kd.bos.openapi.base.queue.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.queue.OpenQueueAcker;
import kd.bos.openapi.base.queue.OpenQueueConsumer;

public class EmptyConsumer implements OpenQueueConsumer<String> {

    private static Log logger = LogFactory.getLog(EmptyConsumer.class);

    public EmptyConsumer() {
    }

    @Override
    public void onMessage(String msg, long msgId, boolean resend, OpenQueueAcker acker) {
        try {
            logger.info("EmptyConsumer" + msg);
        } catch (Throwable e) {
            logger.warn("update log exception: ", e);
        }
    }
}
