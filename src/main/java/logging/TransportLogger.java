/*
 * Forwards messages to android.util.Log at debug, info, warning and error levels, prefixing every
 * tag through concatLoggerName. The format variants build the text with String.format before
 * logging, so a mismatch between the format and its arguments throws at the call instead of being
 * logged.
 */
package logging;

import android.util.Log;

/**
 * 日志管理
 */
public final class TransportLogger {
    private TransportLogger() {
    }

    public static void debug(String loggerName, String message) {
        Log.d(concatLoggerName(loggerName), message);
    }

    public static void debugWithArg(String loggerName, String format, Object arg) {
        Log.d(concatLoggerName(loggerName), String.format(format, arg));
    }

    public static void debugWithTwoArgs(
            String loggerName, String format, Object arg1, Object arg2) {
        Log.d(concatLoggerName(loggerName), String.format(format, arg1, arg2));
    }

    public static void debugVarargs(String loggerName, String format, Object... arg) {
        Log.d(concatLoggerName(loggerName), String.format(format, arg));
    }

    public static void error(String loggerName, String message, Throwable e) {
        Log.e(concatLoggerName(loggerName), message, e);
    }

    /**
     * Example: loggerName "Uploader" becomes the tag "TransportRuntime.Uploader".
     */
    private static String concatLoggerName(String loggerName) {
        return "TransportRuntime." + loggerName;
    }

    public static void info(String loggerName, String message) {
        Log.i(concatLoggerName(loggerName), message);
    }

    public static void warnWithArg(String loggerName, String format, Object arg) {
        Log.w(concatLoggerName(loggerName), String.format(format, arg));
    }
}
