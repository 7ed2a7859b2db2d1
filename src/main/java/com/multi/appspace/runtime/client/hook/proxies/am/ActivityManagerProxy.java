/*
 * Replaces this process's activity manager interface with a hooked proxy and attaches handlers for
 * its methods. The constructor wraps the current default interface in a HookHost and registers the
 * "activity" service. run swaps the proxy into whichever holder this platform uses, then replaces
 * the "activity" service with a HookBinder that carries the same hooks. needsInstall compares the
 * live default with the proxy. installDeclaredHooks fetches handlers the base installation
 * registered, links them to contracts from app.hook.ActivityManagerHooks, and in a guest app
 * process adds handlers that rewrite task lists with data from ActivityManagerClient.
 */
package com.multi.appspace.runtime.client.hook.proxies.am;

import appmirror.ActivityManagerNativeRef;
import appmirror.ActivityManagerRef;
import appmirror.IActivityManagerRef;

import android.app.ActivityManager;
import android.os.IInterface;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.base.HookBinder;
import com.multi.appspace.runtime.client.hook.base.HookGroup;
import com.multi.appspace.runtime.client.hook.base.HookBase;
import com.multi.appspace.runtime.client.hook.base.HookHost;
import com.multi.appspace.runtime.client.hook.base.MethodHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;
import com.multi.appspace.runtime.client.hook.base.PermissionMethodHook;
import com.multi.appspace.runtime.client.hook.base.ArgsMethodHook;
import com.multi.appspace.runtime.client.hook.base.NamedMethodHook;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.helper.utils.LogHelper;

import features.FeatureFlags;
import compat.ListSliceHelper;

import pmmirror.ParceledListSliceRef;

import java.lang.reflect.Method;
import java.util.List;

import utilmirror.SingletonRef;

@HookGroup(MethodProxies.class)
public class ActivityManagerProxy extends HookBase<HookHost<IInterface>> {

    public ActivityManagerProxy() {
        super(new HookHost<IInterface>((IInterface) ActivityManagerNativeRef.getDefault.call()));
        registerService("activity");
    }

    /**
     * This is only an unchecked cast, with no copying and no element checks. A wrong element type
     * shows up as a ClassCastException while iterating.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> asList(Object list) {
        return (List<T>) list;
    }

    /**
     * Throws IllegalStateException when a name has no registered handler, so installation stops
     * instead of leaving a contract unbound.
     */
    private MethodHook requireHook(String name) {
        MethodHook hook = getHook().findHook(name);
        if (hook == null) {
            throw new IllegalStateException("Missing ActivityManager proxy: " + name);
        }
        return hook;
    }

    @Override
    public void run() throws Throwable {
        // When FeatureFlags.isOreo() holds, the interface lives in ActivityManager's
        // IActivityManagerSingleton. Otherwise gDefault is either the interface itself or a
        // Singleton wrapper, told apart by field type. If gDefault matches neither type, no field
        // is replaced, but the binder replacement below still runs.
        if (FeatureFlags.isOreo()) {
            Object singleton = ActivityManagerRef.IActivityManagerSingleton.get();
            SingletonRef.mInstance.set(singleton, getHook().getProxyInterface());
        } else if (ActivityManagerNativeRef.gDefault.type() == IActivityManagerRef.TYPE) {
            ActivityManagerNativeRef.gDefault.set(getHook().getProxyInterface());
        } else if (ActivityManagerNativeRef.gDefault.type() == SingletonRef.TYPE) {
            Object singleton = ActivityManagerNativeRef.gDefault.get();
            SingletonRef.mInstance.set(singleton, getHook().getProxyInterface());
        }
        // Wraps the unhooked base interface, copies this host's handlers onto it, and replaces the
        // "activity" service with the result.
        HookBinder binder = new HookBinder(getHook().getBaseInterface());
        binder.copyHooks(getHook());
        binder.replaceService("activity");
    }

    @Override
    public boolean needsInstall() {
        // Reinstallation is needed whenever the default no longer returns this proxy.
        return ActivityManagerNativeRef.getDefault.call() != getHook().getProxyInterface();
    }

    @Override
    protected void installDeclaredHooks() {
        // This must run first: the requireHook lookups below read handlers it registers and throw
        // if they are absent.
        super.installDeclaredHooks();
        MethodHook checkPermission = requireHook("checkPermission");
        MethodHook checkDevicePermission = requireHook("checkPermissionForDevice");
        MethodHook bindService = requireHook("bindService");
        MethodHook bindServiceInstance = requireHook("bindServiceInstance");
        MethodHook startService = requireHook("startService");
        MethodHook getContentProvider = requireHook("getContentProvider");
        MethodHook getContentProviderExternal = requireHook("getContentProviderExternal");
        MethodHook startActivity = requireHook("startActivity");
        MethodHook startActivityWithFeature = requireHook("startActivityWithFeature");
        MethodHook registerReceiver = requireHook("registerReceiver");
        MethodHook registerReceiverWithFeature = requireHook("registerReceiverWithFeature");
        MethodHook broadcastIntent = requireHook("broadcastIntent");
        MethodHook broadcastIntentWithFeature = requireHook("broadcastIntentWithFeature");
        // false handles the single-URI checkUriPermission; true handles the list form
        // checkUriPermissions.
        CheckUriPermissionHook checkUriPermission = new CheckUriPermissionHook(false);
        CheckUriPermissionHook checkUriPermissions = new CheckUriPermissionHook(true);
        registerHandler(checkUriPermission);
        registerHandler(checkUriPermissions);
        addContractWithHandler(app.hook.ActivityManagerHooks.checkPermissionHook, checkPermission);
        addContractWithHandler(app.hook.ActivityManagerHooks.checkDevicePermissionHook, checkDevicePermission);
        addContractWithHandler(app.hook.ActivityManagerHooks.checkUriPermissionHook, checkUriPermission);
        addContractWithHandler(app.hook.ActivityManagerHooks.checkUriPermissionsHook, checkUriPermissions);
        addContractWithHandler(app.hook.ActivityManagerHooks.bindServiceHook, bindService);
        addContractWithHandler(app.hook.ActivityManagerHooks.bindServiceInstanceHook, bindServiceInstance);
        addContractWithHandler(app.hook.ActivityManagerHooks.startServiceHook, startService);
        addContractWithHandler(app.hook.ActivityManagerHooks.getContentProviderHook, getContentProvider);
        addContractWithHandler(app.hook.ActivityManagerHooks.getContentProviderExternalHook, getContentProviderExternal);
        addContractWithHandler(app.hook.ActivityManagerHooks.startActivityHook, startActivity);
        addContractWithHandler(app.hook.ActivityManagerHooks.startActivityWithFeatureHook, startActivityWithFeature);
        addContractWithHandler(app.hook.ActivityManagerHooks.registerReceiverHook, registerReceiver);
        addContractWithHandler(app.hook.ActivityManagerHooks.registerReceiverWithFeatureHook, registerReceiverWithFeature);
        addContractWithHandler(app.hook.ActivityManagerHooks.broadcastIntentHook, broadcastIntent);
        addContractWithHandler(app.hook.ActivityManagerHooks.broadcastIntentWithFeatureHook, broadcastIntentWithFeature);

        // The handlers below are registered only in a guest app process.
        if (SpaceRuntime.get().isGuestAppProcess()) {
            registerHandler(new NamedMethodHook("navigateUpTo") {
                @Override
                public Object call(Object who, Method method, Object... args) throws Throwable {
                    // Logs the call and passes it through with unchanged arguments.
                    LogHelper.d("VA", "Call navigateUpTo!!!!");
                    return method.invoke(who, args);
                }
            });
            registerHandler(new PermissionMethodHook("checkPermissionWithToken"));
            registerHandler(new IsUserRunningHook());
            registerHandler(new ArgsMethodHook("updateConfiguration", 0));
            registerHandler(new SimpleMethodHook("setAppLockedVerifying"));
            registerHandler(new NamedMethodHook("getRecentTasks") {
                @Override
                public Object call(Object who, Method method, Object... args) throws Throwable {
                    // The real call runs first. The returned object is edited in place and
                    // returned as is. When the method returns a ParceledListSlice, the list inside
                    // the slice is edited, so the changes reach the returned object.
                    Object r = method.invoke(who, args);
                    List<ActivityManager.RecentTaskInfo> infos = ListSliceHelper.isReturnSlice(method) ? ActivityManagerProxy.asList(ParceledListSliceRef.getList.call(r)) : ActivityManagerProxy.asList(r);
                    for (ActivityManager.RecentTaskInfo info : infos) {
                        // Tasks with no descriptor from getTaskInfo2 keep the values the system
                        // reported.
                        com.multi.appspace.runtime.remote.TaskDescriptor taskDescriptor = ActivityManagerClient.getInstance().getTaskInfo2(info.id);
                        if (taskDescriptor == null) {
                            continue;
                        }
                        // Each group of assignments is guarded separately, so a failure in the
                        // first group does not skip the second. origActivity is set from the
                        // descriptor's baseActivity.
                        try {
                            info.topActivity = taskDescriptor.topActivity;
                            info.baseActivity = taskDescriptor.baseActivity;
                        } catch (Throwable ignore) {
                        }
                        try {
                            info.origActivity = taskDescriptor.baseActivity;
                            info.baseIntent = taskDescriptor.baseIntent;
                        } catch (Throwable ignore) {
                        }
                    }
                    return r;
                }
            });
            registerHandler(new NamedMethodHook("getRunningTasks") {
                @Override
                public Object call(Object who, Method method, Object... args) throws Throwable {
                    Object r = method.invoke(who, args);
                    List<ActivityManager.RunningTaskInfo> infos = ListSliceHelper.isReturnSlice(method) ? ActivityManagerProxy.asList(ParceledListSliceRef.getList.call(r)) : ActivityManagerProxy.asList(r);
                    for (ActivityManager.RunningTaskInfo info : infos) {
                        com.multi.appspace.runtime.remote.TaskDescriptor taskDescriptor = ActivityManagerClient.getInstance().getTaskInfo2(info.id);
                        if (taskDescriptor == null) {
                            continue;
                        }
                        // A matched running task gets the description "Virtual" and its top and
                        // base activities from the descriptor. Unlike the recent-tasks handler,
                        // these assignments are not guarded.
                        info.description = "Virtual";
                        info.topActivity = taskDescriptor.topActivity;
                        info.baseActivity = taskDescriptor.baseActivity;
                    }
                    return r;
                }
            });
        }
    }

    private class IsUserRunningHook extends MethodHook {

        @Override
        public String getMethodName() {
            return "isUserRunning";
        }

        @Override
        public Object call(Object who, Method method, Object... args) {
            // Unboxes args[0] as an int. Only user 0 is reported as running; the real method is
            // not invoked.
            return ((int) args[0]) == 0;
        }

    }
}
