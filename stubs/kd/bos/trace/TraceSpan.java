// Stand-in for the host platform: a span of the request trace; hands on to a map of tags.
package kd.bos.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceSpan {
    private final Map<String, String> tags = new ConcurrentHashMap<>();

    public void addTag(String key, String value) {
        tags.put(key, value == null ? "" : value);
    }
}
