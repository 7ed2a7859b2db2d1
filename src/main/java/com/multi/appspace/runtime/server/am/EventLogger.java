/*
 * Forwards log events to one static LogSink and drops any exception the sink throws. Events that
 * arrive with no sink are discarded but set a flag, and the next non-null setSink clears the flag
 * and sends one event of zeros with an empty name.
 */
package com.multi.appspace.runtime.server.am;

/**
 * EventLogger将事件转发给已设置的LogSink；若在设置之前有事件到达，则在设置时补发一个空事件。
 */
public final class EventLogger {

    public interface LogSink {

        void write(int tag, String processName, long pid, long uid);
    }

    private static LogSink sink;

    private static boolean sinkAttached;

    private EventLogger() {
    }

    static synchronized void log(int tag, String processName, long pid, long uid) {
        if (sink == null) {
            sinkAttached = true;
            return;
        }

        try {
            sink.write(tag, processName, pid, uid);
        } catch (Throwable ignored) {
        }
    }

    public static synchronized void setSink(LogSink logSink) {
        sink = logSink;
        if (sinkAttached && logSink != null) {
            sinkAttached = false;
            log(0, "", 0, 0);
        }
    }
}
