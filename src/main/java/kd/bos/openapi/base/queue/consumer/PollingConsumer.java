/*
 * Accepts polling messages and ignores them. onMessage leaves the payload, id, resend flag and
 * acker unused, so no ack or discard happens.
 */
package kd.bos.openapi.base.queue.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.queue.OpenQueueAcker;
import kd.bos.openapi.base.queue.OpenQueueConsumer;

public class PollingConsumer implements OpenQueueConsumer<Object> {

    private static Log logger = LogFactory.getLog(PollingConsumer.class);

    public PollingConsumer() {
    }

    @Override
    public void onMessage(Object msg, long msgId, boolean resend, OpenQueueAcker acker) {
    }
}
