package com.multi.appspace.runtime.client.hook.proxies.am;

import android.app.ActivityManager;
import android.app.ContentProviderHolder;
import android.app.IServiceConnection;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.base.PermissionMethodHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;
import com.multi.appspace.runtime.client.hook.delegate.FakeActivityRuntime;
import com.multi.appspace.runtime.client.hook.gms.GmsCompat;
import com.multi.appspace.runtime.client.hook.providers.ProviderHook;
import com.multi.appspace.runtime.client.hook.secondary.ServiceConnectionDelegate;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.ipc.IpcClient;

import java.lang.reflect.Method;

/**
 * The IActivityManager hooks that ActivityManagerProxy installs. In a guest process, activities,
 * services and providers of the space and the guest's broadcasts go to the space's activity
 * service; the rest goes to the system with the host's package in place of the guest's.
 */
public class MethodProxies {

    static class CheckPermission extends PermissionMethodHook {
        CheckPermission() {
            super("checkPermission");
        }
    }

    static class CheckPermissionForDevice extends PermissionMethodHook {
        CheckPermissionForDevice() {
            super("checkPermissionForDevice");
        }
    }

    static class RegisterReceiver extends SimpleMethodHook {
        RegisterReceiver() {
            super("registerReceiver");
        }
    }

    static class RegisterReceiverWithFeature extends SimpleMethodHook {
        RegisterReceiverWithFeature() {
            super("registerReceiverWithFeature");
        }
    }

    /** Routes in guest processes only; in the host's other processes the calls go to the system untouched. */
    abstract static class SpaceRoute extends SimpleMethodHook {
        SpaceRoute(String methodName) {
            super(methodName);
        }

        @Override
        public boolean isEnabled() {
            return isAppProcess();
        }
    }

    /** (caller, callingPackage, [featureId,] intent, resolvedType, resultTo, resultWho, requestCode, flags, profilerInfo, options). */
    abstract static class ActivityStart extends SpaceRoute {
        private final int intentIndex;

        ActivityStart(String methodName, int intentIndex) {
            super(methodName);
            this.intentIndex = intentIndex;
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            int i = intentIndex;
            Intent intent = (Intent) args[i];
            ActivityInfo info = SpaceRuntime.get().resolveActivityInfo(intent, getUserId());
            if (info == null) {
                return super.call(who, method, args);
            }
            // A launch the fake activity runtime takes runs in this process; the rest go to the space.
            FakeActivityRuntime fake = FakeActivityRuntime.getInstance();
            if (fake.shouldHandle(intent, info, getUserId())) {
                FakeActivityRuntime.LaunchResult result = fake.onStartActivity(intent, info, (IBinder) args[i + 2],
                        (Bundle) args[i + 7], (String) args[i + 3], (int) args[i + 4], getUserId());
                if (result.handled) {
                    return result.resultCode;
                }
            }
            return ActivityManagerClient.getInstance().startActivity2(intent, info, (IBinder) args[i + 2],
                    (Bundle) args[i + 7], (String) args[i + 3], (int) args[i + 4], getUserId());
        }
    }

    static class StartActivity extends ActivityStart {
        StartActivity() {
            super("startActivity", 2);
        }
    }

    static class StartActivityWithFeature extends ActivityStart {
        StartActivityWithFeature() {
            super("startActivityWithFeature", 3);
        }
    }

    /** (caller, service, resolvedType, requireForeground, callingPackage, featureId, userId). */
    static class StartService extends SpaceRoute {
        StartService() {
            super("startService");
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            Intent service = (Intent) args[1];
            if (SpaceRuntime.get().resolveService(service, 0) == null) {
                return super.call(who, method, args);
            }
            return ActivityManagerClient.getInstance().startService2((IInterface) args[0], service,
                    (String) args[2], getUserId());
        }
    }

    /** (caller, token, service, resolvedType, connection, flags, [instanceName,] callingPackage, userId). */
    abstract static class ServiceBind extends SpaceRoute {
        ServiceBind(String methodName) {
            super(methodName);
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            Intent service = (Intent) args[2];
            if (SpaceRuntime.get().resolveService(service, 0) == null) {
                return super.call(who, method, args);
            }
            IInterface caller = (IInterface) args[0];
            return ActivityManagerClient.getInstance().bindService2(caller == null ? null : caller.asBinder(),
                    (IBinder) args[1], service, (String) args[3],
                    ServiceConnectionDelegate.getDelegate((IServiceConnection) args[4]),
                    (int) (long) args[5], getUserId());
        }
    }

    static class BindService extends ServiceBind {
        BindService() {
            super("bindService");
        }
    }

    static class BindServiceInstance extends ServiceBind {
        BindServiceInstance() {
            super("bindServiceInstance");
        }
    }

    /** A guest's broadcast goes out through the host; one for the host's package (as the space wraps them) goes on as it is. */
    abstract static class Broadcast extends SpaceRoute {
        private final int intentIndex;

        Broadcast(String methodName, int intentIndex) {
            super(methodName);
            this.intentIndex = intentIndex;
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            Intent intent = (Intent) args[intentIndex];
            if (getHostPackageName().equals(intent.getPackage())) {
                return super.call(who, method, args);
            }
            ActivityManagerClient.getInstance().sendBroadcast2(intent, getUserId());
            return ActivityManager.BROADCAST_SUCCESS;
        }
    }

    static class BroadcastIntent extends Broadcast {
        BroadcastIntent() {
            super("broadcastIntent", 1);
        }
    }

    static class BroadcastIntentWithFeature extends Broadcast {
        BroadcastIntentWithFeature() {
            super("broadcastIntentWithFeature", 2);
        }
    }

    /**
     * (caller, callingPackage, name, userId, stable): a provider of the space comes from the
     * space's activity service, one of Google's services in sandboxed mode from the runtime
     * itself, others (the host's too) from the system; each in the hook its authority names.
     */
    static class GetContentProvider extends SpaceRoute {
        GetContentProvider() {
            super("getContentProvider");
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            String name = (String) args[2];
            // The runtime's own providers (the server's among them) are the system's to give.
            ProviderInfo own = getContext().getPackageManager().resolveContentProvider(name, 0);
            ProviderInfo info = own != null && getHostPackageName().equals(own.packageName) ? null
                    : IpcClient.get().resolveContentProvider(name, 0, getUserId());
            if (info == null && !GmsCompat.isSandboxedProvider(name)) {
                return wrap(name, (ContentProviderHolder) super.call(who, method, args));
            }
            IInterface provider = null;
            if (info != null) {
                provider = ActivityManagerClient.getInstance().acquireProviderClient2(getUserId(), info);
                if (provider == null) {
                    return null;
                }
            } else {
                info = new ProviderInfo();
                info.authority = name;
                info.packageName = getHostPackageName();
                info.applicationInfo = getContext().getApplicationInfo();
                info.exported = true;
            }
            ContentProviderHolder holder = new ContentProviderHolder(info);
            holder.provider = (IContentProvider) provider;
            holder.noReleaseNeeded = true;
            return wrap(name, holder);
        }
    }

    /** (name, userId, token, tag): the system's provider, in the hook its authority names. */
    static class GetContentProviderExternal extends SpaceRoute {
        GetContentProviderExternal() {
            super("getContentProviderExternal");
        }

        @Override
        public Object afterCall(Object who, Method method, Object[] args, Object result) {
            return wrap((String) args[0], (ContentProviderHolder) result);
        }
    }

    static ContentProviderHolder wrap(String authority, ContentProviderHolder holder) {
        if (holder != null) {
            holder.provider = ProviderHook.createProxy(authority, holder.provider);
        }
        return holder;
    }
}
