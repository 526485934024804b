package kd.bos.logging;

/**
 * Stand-in for the platform's logger interface.
 */
public interface Log {

    void error(String message);

    void error(String message, Throwable t);

    /**
     * Each "{}" in the message takes the next argument; arguments left over are appended. A
     * trailing Throwable argument is printed with its stack trace.
     */
    void error(String message, Object... args);

    void warn(String message, Throwable t);

    boolean isDebugEnabled();

    void debug(String message, Object... args);
}
