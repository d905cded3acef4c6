/*
 * Throttles queue items per account on the shared WORKER scheduler. The ids of running items are
 * kept in one concurrent set per account id. submit drops an item when its account is at
 * MAX_EVENT_IN_QUEUE or the id is already running; otherwise it schedules the handling at once and
 * frees the id when done.
 */
package kd.bos.openapi.base.queue;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class OpenQueueWorkerMgr {

    private static final Map<String, Set<Long>> concurrentTaskSet = new ConcurrentHashMap<>();

    private OpenQueueWorkerMgr() {
    }

    /**
     * Keyed by the current account, so callers need a RequestContext.
     */
    public static Set<Long> getConcurrentTaskSet() {
        String key = RequestContext.get().getAccountId();
        Set<Long> running = concurrentTaskSet.get(key);
        if (running == null) {
            synchronized (concurrentTaskSet) {
                running = concurrentTaskSet.computeIfAbsent(key, k -> Sets.newConcurrentHashSet());
            }
        }
        return running;
    }

    public static boolean canRun() {
        return getConcurrentTaskSet().size() < OpenQueueConfigConstant.MAX_EVENT_IN_QUEUE;
    }

    public static void submit(OpenQueueItem item, OpenQueueExecutor worker) {
        Set<Long> running = getConcurrentTaskSet();
        if (running.size() >= OpenQueueConfigConstant.MAX_EVENT_IN_QUEUE) {
            return;
        }
        // add returns false for an id already present, so one item never runs twice at the same
        // time.
        if (!running.add(item.getId())) {
            return;
        }
        // The set is captured here, so the finally clears the submitting account's entry whatever
        // context the task runs under. The delay of 0 becomes 50 ms.
        OpenQueueThreadMgr.WORKER.submit(() -> {
            try {
                String queue = item.getQueue();
                String type = item.getType().toString();
                OpenQueueConsumer consumer = OpenQueueMgr.get().findConsumeByQueue(queue, type);
                if (consumer != null && worker.canHandle(item)) {
                    worker.handle(item, consumer);
                }
            } finally {
                // Runs even when handle throws, so the slot is always freed.
                running.remove(item.getId());
            }
        }, 0);
    }
}
