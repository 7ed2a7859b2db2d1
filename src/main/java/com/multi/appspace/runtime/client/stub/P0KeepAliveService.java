/*
 * Provides a second foreground service with its own channel and notification id, started and
 * stopped by static calls tagged with a reason. startKeepAlive requests a foreground start and
 * stopKeepAlive requests a stop. Both swallow every Throwable and only log it, so callers get no
 * sign of failure. Unlike DaemonService, it calls startForeground in onStartCommand as well as in
 * onCreate, so each repeated start posts the notification again and meets the foreground deadline
 * again.
 */
package com.multi.appspace.runtime.client.stub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.multi.appspace.runtime.AppResources;

public class P0KeepAliveService extends Service {
    private static final String TAG = "SpaceRuntimeP0KeepAlive";
    private static final String CHANNEL_ID = "space_p0_render";
    private static final int NOTIFICATION_ID = 1201;
    private static final String EXTRA_REASON = "reason";

    /**
     * Built like the daemon notification, but on channel space_p0_render with keep-alive text; the
     * channel is created or refreshed on every call.
     */
    private static Notification buildNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(AppResources.StringIds.keepAliveChannelName),
                    NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(context.getString(AppResources.StringIds.keepAliveChannelDescription));
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(AppResources.DrawableIds.iconPlaceholder)
                .setColor(-349694)
                .setContentTitle(context.getString(AppResources.StringIds.notificationTitle))
                .setContentText(context.getString(AppResources.StringIds.keepAliveNotificationText))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    public static void startKeepAlive(Context context, String reason) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, P0KeepAliveService.class);
            intent.putExtra(EXTRA_REASON, reason);
            // After this request the service must reach startForeground soon; onCreate and
            // onStartCommand both do so.
            context.startForegroundService(intent);
            Log.i(TAG, "startup requested reason=" + reason);
        } catch (Throwable t) {
            Log.i(TAG, "startup failed reason=" + reason
                    + " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    public static void stopKeepAlive(Context context, String reason) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, P0KeepAliveService.class);
            // stopService ends the service however many times it was started; the stop intent
            // carries no extra, so the reason appears only in the log.
            context.stopService(intent);
            Log.i(TAG, "shutdown requested reason=" + reason);
        } catch (Throwable t) {
            Log.i(TAG, "shutdown failed reason=" + reason
                    + " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, buildNotification(this));
        Log.i(TAG, "onCreate startForeground");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String reason = intent != null ? intent.getStringExtra(EXTRA_REASON) : null;
        // Repeating startForeground on every start command keeps the notification posted and meets
        // the foreground requirement of each startForegroundService call, including calls to an
        // instance that is already running.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        Log.i(TAG, "onStartCommand reason=" + reason + " startId=" + startId);
        // After a sticky restart the intent is null, so the reason logs as null.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
