// Stand-in for the host platform: the platform thread pools; hands on to a new daemon thread per task.
package kd.bos.threads;

public class ThreadPools {
    private ThreadPools() {
    }

    /** Runs the task once on a new daemon thread of that name. */
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
