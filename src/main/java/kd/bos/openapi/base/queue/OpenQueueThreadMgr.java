/*
 * Runs delayed tasks on a capped number of pooled threads. Tasks sit in a list sorted by due time.
 * Each thread loops: hasTask waits up to a minute for work, and pop takes the head task once it is
 * due or otherwise waits until then. submit wakes waiting threads when a new task lands at the
 * head, and starts another thread while the count is below the cap. WORKER and MAIN are two shared
 * instances whose caps come from system properties, and each task runs under the request context
 * captured when it was queued.
 */
package kd.bos.openapi.base.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.threads.ThreadPools;

public class OpenQueueThreadMgr {

    public static final OpenQueueThreadMgr WORKER = new OpenQueueThreadMgr("Open_QUEUE_WORKER", getMaxWorkThread());
    public static final OpenQueueThreadMgr MAIN = new OpenQueueThreadMgr("Open_QUEUE_SCHEDULE", getMaxMainThread());

    private static final Log log = LogFactory.getLog(OpenQueueThreadMgr.class);

    private final int maxThreadCount;
    /**
     * Counts threads inside the run loop. It is incremented in the pooled task, not in
     * startThread, so racing starts can overshoot and are undone at the cap check.
     */
    private final AtomicInteger threadCount = new AtomicInteger(0);
    private final String name;
    /**
     * Sorted ascending by scheduleTime; tasks with equal times keep submission order.
     */
    private final SortedList<Item> queue = new SortedList<>(new ArrayList<Item>());
    /**
     * Used only for timed waits and wake-ups; the queue is guarded by its own monitor.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    private OpenQueueThreadMgr(String name, int maxThreadCount) {
        this.name = name;
        this.maxThreadCount = maxThreadCount;
    }

    public String getName() {
        return name;
    }

    public long submit(Runnable runnable, int seconds) {
        // The delay is at least 50 ms: seconds=0 or negative gives 50 ms, and seconds=3 gives 3000
        // ms.
        long delay = Math.max(seconds * 1000L, 50);
        long scheduleTime = System.currentTimeMillis() + delay;
        // Captures the caller's context, so a thread without a RequestContext fails at the null
        // check below.
        return submit(runnable, RequestContext.get(), scheduleTime);
    }

    public long submit(Runnable runnable, RequestContext ctx, long scheduleTime) {
        if (ctx == null) throw new NullPointerException("ctx is null.");
        if (runnable == null) throw new NullPointerException("runnable is null.");
        Item item = new Item(runnable, scheduleTime, ctx);
        queue.add(item);
        // Sleepers wait for the old head's due time, so only a new head changes when they must
        // wake. With no threads running, nobody is waiting.
        if (threadCount.get() > 0 && queue.top() == item) {
            lock.lock();
            try {
                condition.signalAll();
            } catch (Exception e) {
                // ignore
            } finally {
                lock.unlock();
            }
        }
        // The check is not atomic with the start, so extra threads may be started; they leave at
        // the cap check in startThread.
        if (threadCount.get() < maxThreadCount) {
            startThread();
        }
        return scheduleTime;
    }

    /**
     * Moves an already queued runnable (matched by identity) to an earlier time, at least 20 ms
     * from now. Example: queued for now+60s, runAhead(r, 5) removes it, re-adds it for now+5s and
     * returns true. It returns false if no queued copy is later, or if each match was taken before
     * remove.
     */
    public boolean runAhead(Runnable runnable, int seconds) {
        long delay = Math.max(seconds * 1000L, 20L);
        long scheduleTime = System.currentTimeMillis() + delay;
        for (Item i : queue.toArray(new Item[0])) {
            if (i.runnable == runnable && i.scheduleTime > scheduleTime) {
                if (queue.remove(i)) {
                    submit(runnable, RequestContext.get(), scheduleTime);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On an empty queue this waits up to 60 s for a signal; if the queue is still empty it returns
     * false and the thread's loop ends.
     */
    private boolean hasTask() {
        boolean hasTask = !queue.isEmpty();
        if (!hasTask) {
            long now = System.currentTimeMillis();
            pause(now, now + 60000);
            hasTask = !queue.isEmpty();
        }
        return hasTask;
    }

    /**
     * Returns null both when the head is not yet due (after waiting) and when another thread took
     * it first; the caller just loops.
     */
    private Item pop() {
        long now = System.currentTimeMillis();
        Item item = queue.top();
        if (item == null) {
            return null;
        }
        long scheduleTime = item.scheduleTime;
        if (now >= scheduleTime) {
            // Removes only if the head is still this object: another worker may have popped it, or
            // an earlier task may now lead.
            return queue.cmpAndPop(item);
        }
        pause(now, scheduleTime);
        return null;
    }

    private void pause(long now, long scheduleTime) {
        long delay = Math.max(scheduleTime - now, 0);
        lock.lock();
        try {
            // 取队首后、加锁前提交的更早任务已错过唤醒信号，不再等待
            Item top = queue.top();
            if (top != null && top.scheduleTime < scheduleTime) return;
            // Returns true on a signal and false on timeout; either way the caller re-reads the
            // queue. Interrupts and other exceptions are logged and end the wait.
            boolean retVal = condition.await(delay, TimeUnit.MILLISECONDS);
            if (retVal) return;
        } catch (Exception e) {
            log.warn(e);
        } finally {
            lock.unlock();
        }
    }

    private void startThread() {
        // Hands the loop to ThreadPools under this manager's name.
        ThreadPools.executeOnce(this.getName(), () -> {
            if (threadCount.incrementAndGet() > maxThreadCount) {
                threadCount.decrementAndGet();
                return;
            }
            try {
                while (hasTask()) {
                    Item i = pop();
                    // Nothing due yet or lost a race; hasTask re-checks the queue.
                    if (i == null) continue;
                    Runnable runnable = i.runnable;
                    try {
                    	// Each task sees the request context of whoever queued it, not the
                    	// previous task's.
                    	RequestContextCreator.restoreForMQ(i.ctx);
                        runnable.run();
                    } catch (Throwable e) {
                        log.warn(e);
                    }
                }
            } catch (Throwable e) {
                log.warn(e);
            } finally {
                // Decrementing before the check lets the replacement thread pass the cap test.
                threadCount.decrementAndGet();
                // 退出前提交的任务可能未启动新线程
                if (!queue.isEmpty()) {
                    startThread();
                }
            }
        });
    }

    /**
     * One scheduled task. Ordering uses scheduleTime only; equals is left as identity, so remove
     * deletes exactly this item.
     */
    private static class Item implements Comparable<Item> {
        private final Runnable runnable;
        private final long scheduleTime;
        private final RequestContext ctx;

        private Item(Runnable runnable, long scheduleTime, RequestContext ctx) {
            this.runnable = runnable;
            this.scheduleTime = scheduleTime;
            this.ctx = ctx;
        }

        @Override
        public int compareTo(Item o) {
            return Long.compare(scheduleTime, o.scheduleTime);
        }
    }

    private static class SortedList<T extends Comparable<T>> {
        private final List<T> list;

        public SortedList(List<T> list) {
            this.list = list;
        }

        public synchronized void add(T o) {
            int i = 0, len = list.size();
            for (; i < len; i++) {
                // Skips past every element less than or equal to o. Example: with [10,20,20,30],
                // adding 20 inserts at index 3, after both existing 20s.
                if (o.compareTo(list.get(i)) >= 0) continue;
                break;
            }
            list.add(i, o);
        }

        public synchronized T[] toArray(T[] a) {
            return list.toArray(a);
        }

        public synchronized boolean remove(T o) {
            return list.remove(o);
        }

        public synchronized T pop() {
            return list.isEmpty() ? null : list.remove(0);
        }

        public synchronized T cmpAndPop(T o) {
            if (list.isEmpty()) return null;
            T i = list.get(0);
            if (i == o) {
                return list.remove(0);
            }
            return null;
        }

        public synchronized T top() {
            return list.isEmpty() ? null : list.get(0);
        }

        public synchronized boolean isEmpty() {
            return list.isEmpty();
        }
    }

    /**
     * Read once at class load. The default comes from OpenQueueConfigConstant and is parsed by
     * DataUtil.i.
     */
    private static int getMaxMainThread() {
        String str = System.getProperty(OpenQueueConfigConstant.CONFIG_KEY_MAX_MAIN_THREAD, String.valueOf(OpenQueueConfigConstant.MAX_MAIN_THREAD));
        return DataUtil.i(str);
    }

    private static int getMaxWorkThread() {
        String str = System.getProperty(OpenQueueConfigConstant.CONFIG_KEY_MAX_WORK_THREAD, String.valueOf(OpenQueueConfigConstant.MAX_WORK_THREAD));
        return DataUtil.i(str);
    }
}
