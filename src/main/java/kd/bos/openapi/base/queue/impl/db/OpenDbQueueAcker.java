/*
 * Settles one delivered queue item once: the first of ack, deny or discard sets isAck and writes
 * its outcome through OpenDbQueueSaver, and any later call on the same acker returns without
 * touching the database.
 */
package kd.bos.openapi.base.queue.impl.db;

import java.util.Collections;

import kd.bos.openapi.base.queue.OpenQueueAcker;
import kd.bos.openapi.base.queue.OpenQueueItemStatus;

public class OpenDbQueueAcker implements OpenQueueAcker {
    private boolean isAck = false;

    @Override
    public void ack(long msgId) {
        if (isAck) return;
        isAck = true;
        // The expected set holds only R1, so F1 is written only while the row is still in that
        // state.
        OpenDbQueueSaver.cmpAndSetQueueItemStatus(msgId, Collections.singleton(OpenQueueItemStatus.R1), OpenQueueItemStatus.F1);
    }

    @Override
    public void deny(long msgId, String errMsg) {
        if (isAck) return;
        isAck = true;
        OpenDbQueueSaver.reEnQueue(msgId, errMsg);
    }

    @Override
    public void discard(long msgId, String errMsg) {
        if (isAck) return;
        isAck = true;
        OpenDbQueueSaver.setQueueItemStatus(msgId, OpenQueueItemStatus.E1, errMsg);
    }
}
