/*
 * Lifecycle states of a queue item, each with an English title returned by getTitle.
 */
package kd.bos.openapi.base.queue;

/**
 * status of QueueItem
 *
 */
public enum OpenQueueItemStatus {
    C1("Create"),
    R1("Running"),
    E1("Error"),
    T1("Terminated"),
    F1("Finish");

    private final String title;

    OpenQueueItemStatus(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
