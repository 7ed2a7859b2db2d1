package com.multi.appspace.runtime.client.hook.proxies.notification;

import android.app.INotificationManager;
import android.app.Notification;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;
import com.multi.appspace.runtime.server.notification.NotificationHandler;

import java.lang.reflect.Method;

import app.hook.NotificationHooks;

/**
 * Hooks the "notification" service with the contracts of NotificationHooks; their calls go out with
 * the host's package. A guest's notification is first readied by the space's NotificationHandler
 * to be posted under the host (its views and icons from the guest's APK in the space).
 */
public class NotificationManagerProxy extends ServiceHook {

    public NotificationManagerProxy() {
        super(INotificationManager.Stub.class, "notification");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        addContractWithHandler(NotificationHooks.enqueueNotificationWithTagHook,
                registerHandler(new EnqueueNotificationHook()));
        SimpleMethodHook.bindContracts(this, NotificationHooks.enqueueTextToastAospHook,
                NotificationHooks.enqueueTextToastHook, NotificationHooks.enqueueToastAospHook,
                NotificationHooks.enqueueToastHook, NotificationHooks.cancelToastHook,
                NotificationHooks.finishTokenHook, NotificationHooks.cancelNotificationWithTagHook,
                NotificationHooks.createNotificationChannelsHook, NotificationHooks.getNotificationChannelHook,
                NotificationHooks.getNotificationChannelsHook);
    }

    private static class EnqueueNotificationHook extends SimpleMethodHook {

        EnqueueNotificationHook() {
            super("enqueueNotificationWithTag");
        }

        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            NotificationHandler.get().prepareNotification(getUserId(), (Notification) args[4], getAppPkg());
            return super.beforeCall(who, method, args);
        }
    }
}
