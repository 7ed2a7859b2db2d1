package appmirror;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.IBinder;

import mirror.ReflectedInstanceField;
import mirror.Reflector;
import mirror.StaticIntRef;

/**
 * {@code android.app.ActivityThread} 反射封装
 */
public class ActivityThreadRef {
    public static Class<?> TYPE = Reflector.load(ActivityThreadRef.class, "android.app.ActivityThread");

    public static ReflectedInstanceField<Handler> mH;

    /**
     * {@code android.app.ActivityThread.H}: message codes of the main-thread handler.
     */
    public static class HRef {
        public static Class<?> TYPE = Reflector.load(HRef.class, "android.app.ActivityThread$H");

        public static StaticIntRef CREATE_SERVICE;

        public static StaticIntRef SCHEDULE_CRASH;
    }

    /**
     * {@code android.app.ActivityThread.ActivityClientRecord}
     */
    public static class ActivityClientRecordRef {
        public static Class<?> TYPE = Reflector.load(ActivityClientRecordRef.class, "android.app.ActivityThread$ActivityClientRecord");

        public static ReflectedInstanceField<Intent> intent;

        public static ReflectedInstanceField<IBinder> token;

        public static ReflectedInstanceField<ActivityInfo> activityInfo;
    }
}
