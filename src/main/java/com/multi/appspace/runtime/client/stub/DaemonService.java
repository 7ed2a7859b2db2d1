/*
 * Runs a foreground service behind a minimal-importance ongoing notification, and the system
 * recreates it after its process is killed. startDaemonWithReason asks the system to start it in
 * the foreground and maps each kind of start failure to a StartResult. Only after a successful
 * request, and when the runtime enables it, does it also schedule the periodic DaemonJobService.
 * The service promotes itself to foreground in onCreate and returns START_STICKY; the start reason
 * travels in an intent extra and is only logged.
 */
package com.multi.appspace.runtime.client.stub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.multi.appspace.runtime.AppResources;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.LogHelper;

public class DaemonService extends Service {
    private static final String EXTRA_START_REASON = "start_reason";
    private static final String TAG = "SpaceRuntimeDaemon";
    private static final String CHANNEL_ID = "space_engine";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Outcome of a start request; REQUESTED means the system accepted the request, not that
     * onCreate has already run.
     */
    public enum StartResult {
        REQUESTED,
        BACKGROUND_RESTRICTED,
        SECURITY_REJECTED,
        FAILED,
        INVALID_CONTEXT
    }

    /**
     * Creates or refreshes the channel on every call; re-creating an existing channel id updates
     * its name and description but not its importance. If no NotificationManager is available, the
     * notification is still built against the channel id.
     */
    private static Notification buildNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(AppResources.StringIds.daemonChannelName),
                    NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(context.getString(AppResources.StringIds.daemonChannelDescription));
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(AppResources.DrawableIds.iconPlaceholder)
                .setColor(-349694)
                .setContentTitle(context.getString(AppResources.StringIds.notificationTitle))
                .setContentText(context.getString(AppResources.StringIds.daemonNotificationText))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    public static StartResult startDaemon(Context context) {
        // Callers that give no reason are tagged "legacy" in the log.
        return startDaemonWithReason(context, "legacy");
    }

    public static StartResult startDaemonWithReason(Context context, String reason) {
        if (context == null) {
            return StartResult.INVALID_CONTEXT;
        }
        // The application context is used when present, so the intent and the scheduled job don't
        // hold an Activity or other short-lived context.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        Intent intent = new Intent(context, DaemonService.class);
        intent.putExtra(EXTRA_START_REASON, reason);
        try {
            // After this request the started service must call startForeground soon, which
            // onCreate does; otherwise the system treats the start as an error.
            context.startForegroundService(intent);
        } catch (IllegalStateException e) {
            LogHelper.warn(TAG, "start rejected reason=%s error=%s:%s", reason, e.getClass().getSimpleName(), e.getMessage());
            return StartResult.BACKGROUND_RESTRICTED;
        } catch (SecurityException e) {
            LogHelper.error(TAG, "start security failure reason=%s error=%s:%s", reason, e.getClass().getSimpleName(), e.getMessage());
            return StartResult.SECURITY_REJECTED;
        } catch (RuntimeException e) {
            LogHelper.error(TAG, "start failed reason=%s error=%s:%s", reason, e.getClass().getSimpleName(), e.getMessage());
            return StartResult.FAILED;
        }
        // The job is scheduled only after a successful start request, so a rejected start returns
        // without scheduling it.
        if (SpaceRuntime.get().isDaemonJobEnabled()) {
            DaemonJobService.schedule(context);
        }
        LogHelper.info(TAG, "start requested reason=%s process=%s", reason, SpaceRuntime.get().getProcessName());
        return StartResult.REQUESTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.info(TAG, "onCreate");
        // Runs once per service instance, before the first onStartCommand, which meets the
        // foreground deadline for that start; later starts of a live instance skip onCreate.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        LogHelper.info(TAG, "onDestroy; waiting for START_STICKY or next foreground ensure");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent is null, so the reason logs as null.
        String reason = intent != null ? intent.getStringExtra(EXTRA_START_REASON) : null;
        LogHelper.info(TAG, "onStartCommand reason=%s startId=%d", reason, startId);
        // START_STICKY asks the system to recreate the service after its process is killed,
        // without redelivering the intent.
        return START_STICKY;
    }

}
