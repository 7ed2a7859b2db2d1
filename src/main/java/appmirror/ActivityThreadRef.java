package appmirror;

import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.ClientTransactionItem;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.IBinder;

import java.util.Collections;
import java.util.List;

import mirror.ReflectedInstanceField;
import mirror.Reflector;
import mirror.ServiceFetcher;
import mirror.StaticIntRef;

/**
 * {@code android.app.ActivityThread} 反射封装
 */
public class ActivityThreadRef {
    public static Class<?> TYPE = Reflector.load(ActivityThreadRef.class, "android.app.ActivityThread");

    public static ReflectedInstanceField<Handler> mH;

    /** The process's IPackageManager, which getPackageManager() hands out once fetched. */
    public static ServiceFetcher<Object> sPackageManager;

    /**
     * {@code android.app.ActivityThread.H}: message codes of the main-thread handler.
     */
    public static class HRef {
        public static Class<?> TYPE = Reflector.load(HRef.class, "android.app.ActivityThread$H");

        public static StaticIntRef CREATE_SERVICE;

        public static StaticIntRef SCHEDULE_CRASH;

        public static StaticIntRef EXECUTE_TRANSACTION;
    }

    /**
     * {@code android.app.servertransaction.LaunchActivityItem}: since API 28 the launch of an
     * activity comes in H's EXECUTE_TRANSACTION message, a ClientTransaction holding this item.
     */
    public static class LaunchActivityItemRef {
        public static Class<?> TYPE = Reflector.load(LaunchActivityItemRef.class, "android.app.servertransaction.LaunchActivityItem");

        public static ReflectedInstanceField<Intent> mIntent;

        public static ReflectedInstanceField<IBinder> mActivityToken;

        public static ReflectedInstanceField<ActivityInfo> mInfo;

        /** The launch item of a ClientTransaction, or null when it launches no activity. */
        public static Object find(Object transaction) {
            if (!(transaction instanceof ClientTransaction)) {
                return null;
            }
            List<ClientTransactionItem> items = ((ClientTransaction) transaction).getCallbacks();
            for (Object item : items != null ? items : Collections.emptyList()) {
                if (TYPE.isInstance(item)) {
                    return item;
                }
            }
            return null;
        }
    }
}
