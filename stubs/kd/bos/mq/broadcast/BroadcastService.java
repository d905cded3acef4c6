// Stand-in for the host platform: cluster broadcast; this JVM is the whole cluster, so it calls the method here by reflection.
package kd.bos.mq.broadcast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BroadcastService {
    private static final Logger log = LoggerFactory.getLogger(BroadcastService.class);

    private BroadcastService() {
    }

    /** Calls the public static method {@code className.methodName(params...)}; failures are logged, as a broadcast's would be. */
    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            for (Method m : Class.forName(className).getMethods()) {
                if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == args.length) {
                    m.invoke(null, args);
                    return;
                }
            }
            log.error("Broadcast to {}: no public static method {} with {} parameters", className, methodName, args.length);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            log.error("Broadcast to " + className + "." + methodName + " failed", e);
        }
    }
}
