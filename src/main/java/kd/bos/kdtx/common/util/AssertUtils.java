package kd.bos.kdtx.common.util;

import kd.bos.kdtx.common.exception.ExceptionLogger;

/**
 * 断言工具：条件不成立时抛出给定的异常
 */
public class AssertUtils {

    /**
     * When condition is false, logs logMessage as an error and throws toThrow.
     */
    public static void assertTrueAndLog(boolean condition, String logMessage, RuntimeException toThrow) {
        if (!condition) {
            // The message is logged before the throw, so it is recorded even when the caller
            // catches the exception.
            ExceptionLogger.error(AssertUtils.class, logMessage);
            // The caller built this exception before the check, even when the condition holds, so
            // its stack trace points at the caller.
            throw toThrow;
        }
    }

    /**
     * When condition is false, throws toThrow without logging.
     */
    public static void assertTrue(boolean condition, RuntimeException toThrow) {
        if (!condition) {
            throw toThrow;
        }
    }
}
