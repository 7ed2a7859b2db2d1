package com.multi.appspace.runtime.helper.utils;

/** The log of what the runtime answers in a guest's place: one formatted info line each. */
public final class SpaceLog {

    private SpaceLog() {
    }

    public static void log(String tag, String format, Object... args) {
        LogHelper.info(tag, format, args);
    }
}
