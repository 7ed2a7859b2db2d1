/*
 * Builds one registry of Task objects for the current process, keyed by each task's exact runtime
 * class, and runs them. initialize() picks which tasks to register from the process kind reported
 * by SpaceRuntime and from FeatureFlags, and may succeed only once. installProxies() then runs
 * every registered task and afterwards registers one more task from DelegateHookFactory. Later,
 * startProxy() reruns a single task only when it reports needsInstall(), while getProxy() and
 * getInvocationStub() look tasks up by class, the latter returning the hook object held by
 * HookBase tasks.
 */
package com.multi.appspace.runtime.client.core;

import com.multi.appspace.runtime.client.hook.base.HookBase;
import com.multi.appspace.runtime.client.hook.base.HookHost;
import com.multi.appspace.runtime.client.hook.delegate.DelegateHookFactory;
import com.multi.appspace.runtime.client.hook.delegate.DelegateStateAdapter;
import com.multi.appspace.runtime.client.hook.proxies.account.AccountManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.alarm.AlarmManagerHook;
import com.multi.appspace.runtime.client.hook.proxies.am.ActivityManagerExtraProxy;
import com.multi.appspace.runtime.client.hook.proxies.am.ActivityManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.am.ActivityManagerSupportProxy;
import com.multi.appspace.runtime.client.hook.proxies.am.LaunchMessageCallback;
import com.multi.appspace.runtime.client.hook.proxies.appops.AppOpsManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.appwidget.AppWidgetManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.audio.AudioServiceHook;
import com.multi.appspace.runtime.client.hook.proxies.backup.BackupManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.battery.BatteryStatsHook;
import com.multi.appspace.runtime.client.hook.proxies.bluetooth.BluetoothManagerHook;
import com.multi.appspace.runtime.client.hook.proxies.clipboard.ClipboardServiceHook;
import com.multi.appspace.runtime.client.hook.proxies.connectivity.ConnectivityProxy;
import com.multi.appspace.runtime.client.hook.proxies.content.ContentProxy;
import com.multi.appspace.runtime.client.hook.proxies.context_hub.ContextHubProxy;
import com.multi.appspace.runtime.client.hook.proxies.devicepolicy.DevicePolicyProxy;
import com.multi.appspace.runtime.client.hook.proxies.display.DisplayProxy;
import com.multi.appspace.runtime.client.hook.proxies.dropbox.DropBoxProxy;
import com.multi.appspace.runtime.client.hook.proxies.fingerprint.FingerprintManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.graphics.GraphicsStatsProxy;
import com.multi.appspace.runtime.client.hook.proxies.imms.MediaProjectionProxy;
import com.multi.appspace.runtime.client.hook.proxies.input.InputMethodProxy;
import com.multi.appspace.runtime.client.hook.proxies.isms.SmsManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.isub.SubscriptionManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.job.JobSchedulerProxy;
import com.multi.appspace.runtime.client.hook.proxies.libcore.LibcoreProxy;
import com.multi.appspace.runtime.client.hook.proxies.location.LocationManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.media.router.MediaRouterProxy;
import com.multi.appspace.runtime.client.hook.proxies.media.session.MediaSessionProxy;
import com.multi.appspace.runtime.client.hook.proxies.mount.MountServiceProxy;
import com.multi.appspace.runtime.client.hook.proxies.network.NetworkManagementProxy;
import com.multi.appspace.runtime.client.hook.proxies.notification.NotificationManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.os.OsProxy;
import com.multi.appspace.runtime.client.hook.proxies.persistent_data_block.PersistentDataBlockProxy;
import com.multi.appspace.runtime.client.hook.proxies.phonesubinfo.PhoneSubInfoProxy;
import com.multi.appspace.runtime.client.hook.proxies.pm.PackageManagerExtraProxy;
import com.multi.appspace.runtime.client.hook.proxies.pm.PackageManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.power.PowerManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.restriction.RestrictionsManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.search.SearchManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.shortcut.ShortcutServiceProxy;
import com.multi.appspace.runtime.client.hook.proxies.telephony.TelephonyManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.telephony.TelephonyRegistryProxy;
import com.multi.appspace.runtime.client.hook.proxies.usage.UsageStatsProxy;
import com.multi.appspace.runtime.client.hook.proxies.user.UserManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.vibrator.VibratorManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.view.InputMethodManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.wifi.WifiManagerProxy;
import com.multi.appspace.runtime.client.hook.proxies.window.WindowManagerProxy;
import features.FeatureFlags;
import systemhook.SystemHookProxy;
import task.Task;

import java.util.HashMap;
import java.util.Map;

public final class InvocationStubManager {
    /**
     * Created eagerly with the class, so getInstance() never returns null and every caller shares
     * this one registry.
     */
    private static InvocationStubManager instance = new InvocationStubManager();
    /**
     * Set by initialize() once registration returns; a later initialize() call sees it and throws
     * rather than registering tasks a second time.
     */
    private static boolean initialized = false;
    /**
     * Keys are getClass() of each task, so lookups must use the exact concrete class, and adding a
     * second task of the same class replaces the first; 13 is only the starting capacity.
     */
    private Map<Class<?>, Task> proxies = new HashMap<>(13);

    private InvocationStubManager() {
    }

    private void addProxy(Task Task) {
        proxies.put(Task.getClass(), Task);
    }

    public static InvocationStubManager getInstance() {
        return instance;
    }


    /**
     * Checks run in order and the first match wins: a hook-exempt process registers nothing, a
     * minimal-hook process registers two tasks, and a guest app process registers the full set. A
     * process matching none of the three also registers nothing.
     */
    private void registerProxies() throws Throwable {
        if (SpaceRuntime.get().isHookExemptProcess()){
            // no proxies for this process
            return;
        }else if (SpaceRuntime.get().isMinimalHookProcess()){
            // only the activity and package manager proxies
            addProxy(new ActivityManagerProxy());
            addProxy(new PackageManagerProxy());
        }else if (SpaceRuntime.get().isGuestAppProcess()){
            addProxy(new LibcoreProxy());
            addProxy(new ActivityManagerProxy());
            addProxy(new PackageManagerProxy());
            addProxy(new ActivityManagerSupportProxy());
            // Registers the shared instance from getInstance() rather than a new object, so this
            // registry and other holders of that instance refer to the same task.
            addProxy(LaunchMessageCallback.getInstance());
            addProxy(new SmsManagerProxy());
            addProxy(new SubscriptionManagerProxy());
            addProxy(new DropBoxProxy());
            addProxy(new NotificationManagerProxy());
            addProxy(new LocationManagerProxy());
            addProxy(new WindowManagerProxy());
            addProxy(new ClipboardServiceHook());
            addProxy(new MountServiceProxy());
            addProxy(new BackupManagerProxy());
            addProxy(new TelephonyManagerProxy());
            addProxy(new TelephonyRegistryProxy());
            addProxy(new PhoneSubInfoProxy());
            addProxy(new PowerManagerProxy());
            addProxy(new AppWidgetManagerProxy());
            addProxy(new AccountManagerProxy());
            addProxy(new AudioServiceHook());
            addProxy(new SearchManagerProxy());
            addProxy(new ContentProxy());
            addProxy(new ConnectivityProxy());
            addProxy(new VibratorManagerProxy());
            addProxy(new WifiManagerProxy());
            addProxy(new BluetoothManagerHook());
            addProxy(new ContextHubProxy());
            addProxy(new UserManagerProxy());
            addProxy(new DisplayProxy());
            addProxy(new PersistentDataBlockProxy());
            addProxy(new InputMethodProxy());
            addProxy(new MediaProjectionProxy());
            addProxy(new  MediaSessionProxy());
            addProxy(new JobSchedulerProxy());
            addProxy(new RestrictionsManagerProxy());
            addProxy(new AlarmManagerHook());
            addProxy(new AppOpsManagerProxy());
            addProxy(new MediaRouterProxy());
            addProxy(new GraphicsStatsProxy());
            addProxy(new UsageStatsProxy());
            addProxy(new PackageManagerExtraProxy());
            addProxy(new FingerprintManagerProxy());
            addProxy(new NetworkManagementProxy());
            addProxy(new SystemHookProxy());
            addProxy(new ShortcutServiceProxy());
            addProxy(new DevicePolicyProxy());
            addProxy(new BatteryStatsHook());
            // Flags are read once, at registration; turning a flag on afterwards does not add
            // these tasks to the map.
            if (FeatureFlags.isViewProxyEnabled()) {
                addProxy(new InputMethodManagerProxy());
            }
            if (FeatureFlags.isExtraProxiesEnabled()) {
                addProxy(new ActivityManagerExtraProxy());
                addProxy(new OsProxy());
            }

        }
    }


    /**
     * start the proxy task
     *
     * @param Task the proxy class to start
     */
    public <T extends Task> void startProxy(Class<T> Task) {
        // Null means the class was never registered, e.g. any lookup in a hook-exempt process, and
        // then nothing is run.
        T proxy = getProxy(Task);
        if (proxy == null) {
            return;
        }
        // Only a proxy that needs installing (again) is run here.
        if (!proxy.needsInstall()) {
            return;
        }

        // Any Throwable from run() is printed and swallowed, so the caller gets no signal whether
        // the rerun succeeded.
        try {
            proxy.run();
        } catch (Throwable e) {
            e.printStackTrace(); // Do noting.
        }
    }

    public <T extends Task> T getProxy(Class<T> Task) {
        // The unchecked cast holds because each value is stored under its own getClass(), so a hit
        // for Class<T> is an instance of T.
        return (T) proxies.get(Task);
    }

    public <T extends Task, H extends HookHost> H getInvocationStub(Class<T> Task) {
        T proxy = getProxy(Task);
        // Returns null both for an unregistered class and for a registered task that is not a
        // HookBase, since only HookBase exposes getHook(); the cast to H is unchecked and left to
        // the caller's choice of H.
        if (proxy == null || !(proxy instanceof HookBase)) {
            return null;
        }
        return (H) ((HookBase) proxy).getHook();
    }

    public void initialize() throws Throwable {
        if (isInitialized()) {
            throw new IllegalStateException("InvocationStubManager Has been initialized.");
        }
        registerProxies();
        // Set only after registerProxies() returns; if registration throws, the flag stays false,
        // and a retry adds tasks into the same map again, replacing entries of the same class.
        initialized = true;
    }

     /**
      * Works on whatever initialize() registered; called before it, the map is empty and only the
      * delegate task ends up registered.
      */
     void installProxies() throws Throwable {
        // Iteration follows HashMap order, not registration order, and an exception from any run()
        // stops the remaining tasks and propagates to the caller.
        for (Task Task : proxies.values()) {
            Task.run();
        }

        // The delegate reset runs only in guest app processes with the flag on, after every
        // registered task has run.
        if (SpaceRuntime.get().isGuestAppProcess()) {
            if (FeatureFlags.isDelegateResetEnabled()) {
                DelegateStateAdapter.resetHooks();
            }
        }

        // Registered after the loop, so this task is not run by installProxies(); startProxy() can
        // run it later if it reports needsInstall().
        addProxy(DelegateHookFactory.create());
    }

    public boolean isInitialized() {
        return initialized;
    }

}
