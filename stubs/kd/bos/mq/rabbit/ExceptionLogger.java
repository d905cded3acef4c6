// Stand-in for the host platform: logs message-queue errors; hands on to slf4j.
package kd.bos.mq.rabbit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionLogger {
    private static final Logger log = LoggerFactory.getLogger(ExceptionLogger.class);

    private ExceptionLogger() {
    }

    public static void log(String msg, Exception e) {
        log.error(msg, e);
    }
}
