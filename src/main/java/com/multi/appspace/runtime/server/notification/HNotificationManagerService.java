package com.multi.appspace.runtime.server.notification;

import android.content.Context;
import android.os.Binder;

/**
 * Notification manager of the runtime server for guest notifications, registered as
 * "notification". Created by {@link #systemReady(Context)} when the server starts.
 */
public class HNotificationManagerService extends Binder {
    private static HNotificationManagerService instance;

    private final Context context;

    private HNotificationManagerService(Context context) {
        this.context = context;
    }

    /** Creates the service once; later calls keep the first instance. */
    public static synchronized void systemReady(Context context) {
        if (instance == null) {
            instance = new HNotificationManagerService(context.getApplicationContext());
        }
    }

    /** Returns the service, or null before {@link #systemReady(Context)}. */
    public static synchronized HNotificationManagerService get() {
        return instance;
    }
}
