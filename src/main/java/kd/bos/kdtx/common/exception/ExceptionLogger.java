/*
 * Static helpers that look up the logger of the given class on every call and write an error or a
 * warning, with or without a throwable.
 */
package kd.bos.kdtx.common.exception;

import kd.bos.logging.LogFactory;

/**
 * 异常日志输出，日志记在调用方类名下
 */
public class ExceptionLogger {

    public static void error(Class<?> clazz, String message) {
        LogFactory.getLog(clazz).error(message);
    }

    public static void error(Class<?> clazz, String message, Throwable e) {
        LogFactory.getLog(clazz).error(message, e);
    }

    public static void warn(Class<?> clazz, String message, Throwable e) {
        LogFactory.getLog(clazz).warn(message, e);
    }
}
