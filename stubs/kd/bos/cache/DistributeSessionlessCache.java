// Stand-in for the host platform: a distributed key/value cache; hands on to an in-memory map with expiry.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expireAt;
        }
    }

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    /** The value, or null when absent or expired. */
    public Object get(String key) {
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        if (e.expired()) {
            map.remove(key, e);
            return null;
        }
        return e.value;
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        map.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    public void remove(String key) {
        map.remove(key);
    }

    public boolean isAvailable() {
        return true;
    }

    /** Adds one to the counter at key and returns it; a new (or expired) counter starts at 1 and lives timeSecond seconds. */
    public long inc(String key, int timeSecond) {
        Entry e = map.compute(key, (k, old) -> old == null || old.expired()
                ? new Entry("1", System.currentTimeMillis() + timeSecond * 1000L)
                : new Entry(String.valueOf(Long.parseLong(old.value.toString()) + 1), old.expireAt));
        return Long.parseLong(e.value.toString());
    }
}
