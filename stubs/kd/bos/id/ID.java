// Stand-in for the host platform: the id generator; hands on to an increasing counter seeded from the clock.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong LAST = new AtomicLong();

    private ID() {
    }

    /** A unique id, greater than every id handed out before in this JVM (clock millis shifted by 12 bits). */
    public static long genLongId() {
        return LAST.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis() << 12));
    }

    public static String toStringId(long id) {
        return Long.toString(id);
    }
}
