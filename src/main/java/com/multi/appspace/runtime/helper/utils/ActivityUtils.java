package com.multi.appspace.runtime.helper.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import app.runtime.protocol.RuntimeProtocol;

/**
 * Helpers for guest component infos and for turning a guest broadcast into one the host can send.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    public static ComponentName getComponent(ActivityInfo info) {
        return new ComponentName(info.packageName, info.name);
    }

    /**
     * The activity's task affinity; an activity without one gets the package name, the
     * platform's default affinity.
     */
    public static String getTaskAffinity(ActivityInfo info) {
        return info.taskAffinity != null ? info.taskAffinity : info.packageName;
    }

    /**
     * True when info belongs to the guest app this process runs.
     */
    public static boolean isSelfApplication(ApplicationInfo info) {
        return info.packageName.equals(HClientImpl.get().getCurrentPackage());
    }

    /**
     * The process the service runs in: its own process name, else its package's.
     */
    public static String resolve(ServiceInfo service) {
        return service.processName != null ? service.processName : service.packageName;
    }

    /**
     * Same as {@link #toBroadcastIntent(Intent, int)}.
     */
    public static Intent resolveIntent(Intent intent, int userId) {
        return toBroadcastIntent(intent, userId);
    }

    /**
     * Wraps a guest broadcast for sending through the host. The action is the host's component
     * action for an explicit intent, else the host's protected prefix followed by the guest action;
     * the original intent and the user id travel as extras, and delivery is limited to the host
     * package. Returns null for an intent with neither a component nor an action.
     */
    public static Intent toBroadcastIntent(Intent intent, int userId) {
        String hostPkg = SpaceRuntime.get().getHostPackageName();
        ComponentName component = intent.getComponent();
        String action;
        if (component != null) {
            action = RuntimeProtocol.buildComponentAction(hostPkg, component.getPackageName(),
                    component.getClassName());
        } else if (intent.getAction() != null) {
            action = RuntimeProtocol.buildProtectedAction(hostPkg) + intent.getAction();
        } else {
            return null;
        }
        Intent broadcast = new Intent(action);
        broadcast.setPackage(hostPkg);
        broadcast.putExtra(RuntimeProtocol.EXTRA_INTENT, intent);
        broadcast.putExtra(RuntimeProtocol.EXTRA_USER_ID, userId);
        return broadcast;
    }
}
