/*
 * Extends the SLF4J logger with integer levels spaced ten apart and one log call carrying marker,
 * caller class name and level.
 */
package app.logging;

import org.slf4j.Marker;

public interface LogBridge extends org.slf4j.Logger {
    int LEVEL_TRACE = 0;
    int LEVEL_DEBUG = 10;
    int LEVEL_INFO = 20;
    int LEVEL_WARN = 30;
    int LEVEL_ERROR = 40;

    void log(Marker marker, String callerFQCN, int level, String message, Object[] argArray, Throwable t);

}
