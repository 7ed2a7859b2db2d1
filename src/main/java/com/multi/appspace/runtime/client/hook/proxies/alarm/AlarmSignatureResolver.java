/*
 * Works out where the alarm fields sit in a reflected IAlarmManager set signature and applies the
 * exact-to-inexact window rewrite. parseSignature finds the int,long,long,long,int run that holds
 * type, trigger, window, interval and flags. It takes the first String before that run as the
 * package, and after the run it takes the first String as the tag and the first AlarmClockInfo.
 * resolveDowngrade checks whether an alarm clock argument is present and delegates to
 * downgradeExact, which edits args in place and reports a DowngradeResult.
 */
package com.multi.appspace.runtime.client.hook.proxies.alarm;

import java.lang.reflect.Method;

final class AlarmSignatureResolver {

    /**
     * Constants used by the caller's log line as the original and mapped window values.
     */
    static final long ZERO_INTERVAL = 0L;
    static final long MINUS_ONE = -1L;

    private static final String ALARM_CLOCK_INFO_CLASS = "android.app.AlarmManager$AlarmClockInfo";

    private AlarmSignatureResolver() {
    }

    /**
     * DOWNGRADED means a window of 0 was replaced with -1. NOT_EXACT means the window was already
     * non-zero and args are untouched.
     */
    enum DowngradeResult {
        DOWNGRADED,
        NOT_EXACT,
        ALARM_CLOCK_NOT_DOWNGRADED,
        UNSUPPORTED_SIGNATURE
    }

    static final class AlarmSetSignature {
        final int packageIndex;
        final int typeIndex;
        final int triggerIndex;
        final int windowIndex;
        final int intervalIndex;
        final int flagsIndex;
        final int tagIndex;
        final int alarmClockIndex;

        AlarmSetSignature(int packageIndex, int typeIndex, int triggerIndex, int windowIndex,
                          int intervalIndex, int flagsIndex, int tagIndex,
                          int alarmClockIndex) {
            this.packageIndex = packageIndex;
            this.typeIndex = typeIndex;
            this.triggerIndex = triggerIndex;
            this.windowIndex = windowIndex;
            this.intervalIndex = intervalIndex;
            this.flagsIndex = flagsIndex;
            this.tagIndex = tagIndex;
            this.alarmClockIndex = alarmClockIndex;
        }

        /**
         * An alarm clock counts as present only when the signature has that parameter and the
         * argument passed for it is non-null.
         */
        boolean hasAlarmClock(Object[] args) {
            return args != null && alarmClockIndex >= 0 && alarmClockIndex < args.length
                    && args[alarmClockIndex] != null;
        }

        /**
         * parseSignature sets windowIndex to typeIndex+2 and flagsIndex to typeIndex+4, so
         * checking flagsIndex < args.length also bounds the window index.
         */
        boolean isDowngradable(Object[] args) {
            return args != null && typeIndex >= 0 && flagsIndex >= 0 && flagsIndex < args.length
                    && windowIndex < args.length;
        }

        Object argAt(Object[] args, int index) {
            return args == null || index < 0 || index >= args.length ? null : args[index];
        }
    }

    static DowngradeResult resolveDowngrade(AlarmSetSignature signature, Object[] args) {
        return downgradeExact(signature, args, signature != null && signature.hasAlarmClock(args));
    }

    static DowngradeResult downgradeExact(AlarmSetSignature signature, Object[] args, boolean hasAlarmClock) {
        if (signature == null || !signature.isDowngradable(args)) {
            return DowngradeResult.UNSUPPORTED_SIGNATURE;
        }
        if (hasAlarmClock) {
            return DowngradeResult.ALARM_CLOCK_NOT_DOWNGRADED;
        }
        Object window = args[signature.windowIndex];
        // A long parameter arrives boxed; any Number is accepted and read with longValue.
        if (!(window instanceof Number)) {
            return DowngradeResult.UNSUPPORTED_SIGNATURE;
        }
        // Example: a window of 0 is rewritten to -1L and gives DOWNGRADED. A window of 60000 gives
        // NOT_EXACT with args unchanged.
        if (((Number) window).longValue() != 0L) {
            return DowngradeResult.NOT_EXACT;
        }
        // Stores a boxed Long, which matches the long parameter type.
        args[signature.windowIndex] = MINUS_ONE;
        return DowngradeResult.DOWNGRADED;
    }

    static AlarmSetSignature findSignature(Method method) {
        return method == null ? null : parseSignature(method.getParameterTypes());
    }

    static AlarmSetSignature parseSignature(Class<?>[] parameterTypes) {
        // Parameter lists with fewer than six entries are rejected outright, even though the
        // five-type run alone needs only five.
        if (parameterTypes == null || parameterTypes.length < 6) {
            return null;
        }
        int typeIndex = -1;
        // The first matching run wins. Example: for (String, int, long, long, long, int, String)
        // the run starts at 1. That gives package 0, type 1, trigger 2, window 3, interval 4,
        // flags 5 and tag 6.
        for (int i = 0; i + 4 < parameterTypes.length; i++) {
            if (parameterTypes[i] == int.class
                    && parameterTypes[i + 1] == long.class
                    && parameterTypes[i + 2] == long.class
                    && parameterTypes[i + 3] == long.class
                    && parameterTypes[i + 4] == int.class) {
                typeIndex = i;
                break;
            }
        }
        if (typeIndex < 0) {
            return null;
        }
        int packageIndex = -1;
        for (int i = 0; i < typeIndex; i++) {
            if (parameterTypes[i] == String.class) {
                packageIndex = i;
                break;
            }
        }

        int alarmClockIndex = -1;
        // Compares against Class.getName, where the nested class's binary name uses $. This search
        // and the tag search below are independent scans.
        for (int i = typeIndex + 5; i < parameterTypes.length; i++) {
            if (ALARM_CLOCK_INFO_CLASS.equals(parameterTypes[i].getName())) {
                alarmClockIndex = i;
                break;
            }
        }

        int tagIndex = -1;
        for (int i = typeIndex + 5; i < parameterTypes.length; i++) {
            if (parameterTypes[i] == String.class) {
                tagIndex = i;
                break;
            }
        }
        return new AlarmSetSignature(packageIndex, typeIndex, typeIndex + 1, typeIndex + 2,
                typeIndex + 3, typeIndex + 4, tagIndex, alarmClockIndex);
    }
}
