// Stand-in for the host platform: the logging API; implemented by LogFactory on slf4j.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Throwable t);

    /** slf4j-style {@code {}} placeholders. */
    void info(String format, Object... args);

    void warn(String msg);

    void warn(Throwable t);

    void warn(String msg, Throwable t);

    void error(Throwable t);

    void error(String msg, Throwable t);
}
