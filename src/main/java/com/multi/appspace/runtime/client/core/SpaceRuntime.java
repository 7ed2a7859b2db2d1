package com.multi.appspace.runtime.client.core;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomaly;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.hook.delegate.LifecycleListener;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.ipc.RuntimeProviderUris;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.os.OsUtils;
import com.multi.appspace.runtime.remote.InstallResult;
import com.multi.appspace.runtime.remote.InstalledPackage;
import com.multi.appspace.runtime.server.BinderProvider;
import com.multi.appspace.runtime.server.IPackageManager;

import java.util.List;

/**
 * The runtime's entry object, one per process. It holds the host application, tells the role of
 * the process from its name (the host package is the main process, "<host>:x" the runtime server,
 * "<host>:pN" the guests) and connects the host's screens to the runtime server.
 */
public final class SpaceRuntime {
    private static final SpaceRuntime INSTANCE = new SpaceRuntime();

    private Context context;
    private volatile boolean ready;
    private boolean serverInitializerSupplied;
    private PackageRequestCallback packageRequestCallback;
    private CrashHandler crashHandler;
    private LifecycleListener lifecycleListener;

    private SpaceRuntime() {
    }

    public static SpaceRuntime get() {
        return INSTANCE;
    }

    /**
     * Starts the runtime for this process. The application calls it from attachBaseContext, since
     * Android creates the process's providers, BinderProvider among them, before onCreate.
     */
    public void startup(Application application) {
        context = application;
        ready = false;
        if (!serverInitializerSupplied) {
            serverInitializerSupplied = true;
            // Runs once BinderProvider has started the services, so only in the server process:
            // the anomaly store takes the runtime server's role there.
            BinderProvider.runAfterStartup(() -> RuntimeAnomaly.releaseState(context));
        }
        if (isMainProcess()) {
            RuntimeAnomaly.resetState(context);
        }
        // The hook layer, as InvocationStubManager reads the process: none in the runtime server,
        // the activity and package hooks in the main process, every proxy in a guest process (the
        // launch callback on the main thread's messages among them).
        try {
            InvocationStubManager.getInstance().initialize();
            InvocationStubManager.getInstance().installProxies();
            LogHelper.i("SpaceRuntime", "hook proxies installed in %s", getProcessName());
        } catch (Throwable e) {
            LogHelper.error("SpaceRuntime", "hook proxies not installed", e);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * The host app's context. Every process of the runtime runs as the host app, so it is the
     * application given to {@link #startup}.
     */
    public Context getHostContext() {
        return context;
    }

    public String getHostPackageName() {
        return context.getPackageName();
    }

    /** The runtime's own uid: the host app's, which the real system knows. */
    public int getUid() {
        return context.getApplicationInfo().uid;
    }

    /** The host's package manager. */
    public static PackageManager getPackageManager() {
        return INSTANCE.context.getPackageManager();
    }

    /** The virtual user of the guest app bound in this process (0 while none is bound). */
    public int getUserId() {
        return OsUtils.myUserId();
    }

    /** True for the runtime's own package, the host. */
    public boolean isRuntimePackage(String packageName) {
        return getHostPackageName().equals(packageName);
    }

    /**
     * True for a package the calls of this process may name: the guest app bound in this process,
     * or the runtime's own package.
     */
    public boolean isPackageAllowed(String packageName) {
        return packageName != null
                && (packageName.equals(HClientImpl.get().getCurrentPackage())
                || isRuntimePackage(packageName));
    }

    public String getProcessName() {
        return Application.getProcessName();
    }

    /**
     * The name of the process the runtime is running in now. No separate per-guest name is kept in
     * this process, so it is the process's own name, as {@link #getProcessName()} gives it.
     */
    public String getCurrentProcessName() {
        return getProcessName();
    }

    /** The host app's own PackageInfo, or null when the package manager cannot give it. */
    public PackageInfo getHostPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(getHostPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isMainProcess() {
        return getHostPackageName().equals(getProcessName());
    }

    /**
     * True in the process that BinderProvider's manifest entry names, read from the package
     * manager on each call: "<host>:x" on a device, or whichever process a host that runs one
     * process has moved the provider into.
     */
    public boolean isServerProcess() {
        try {
            String serverProcess = context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, BinderProvider.class), 0).processName;
            return TextUtils.equals(serverProcess, getProcessName());
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** "<host>:pN": a process that runs guest apps in slot N. */
    public boolean isGuestAppProcess() {
        return isGuestAppProcessName(getProcessName());
    }

    private boolean isGuestAppProcessName(String processName) {
        String prefix = getHostPackageName() + ":p";
        return processName != null && processName.length() > prefix.length()
                && processName.startsWith(prefix)
                && TextUtils.isDigitsOnly(processName.substring(prefix.length()));
    }

    /** The runtime server process "<host>:x" installs no hooks. */
    public boolean isHookExemptProcess() {
        return (getHostPackageName() + ":x").equals(getProcessName());
    }

    /** The main process installs only the activity and package manager hooks. */
    public boolean isMinimalHookProcess() {
        return isMainProcess();
    }

    /** The daemon's periodic job needs JobScheduler (Lollipop and later). */
    public boolean isDaemonJobEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean isReady() {
        return ready;
    }

    /** True once {@link #startup} has run in this process. */
    public boolean isSpaceStarted() {
        return context != null;
    }

    /**
     * Reaches the runtime server, which starts its process and services when they are not
     * running; the runtime is ready once the server's package service answers. It blocks, so
     * callers run it off the main thread.
     */
    public void prepare() {
        ready = RuntimeProviderUris.getService("package") != null;
    }

    /**
     * Reboots the space: the server ends the guest processes it knows, and every guest app process
     * ("<host>:pN") of the device ends, so each guest app starts afresh on its next launch. They
     * run under the host's uid, so the host may end them.
     */
    public void reboot() {
        ActivityManagerClient.getInstance().killAllApps2();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (isGuestAppProcessName(process.processName)) {
                Process.killProcess(process.pid);
            }
        }
    }

    /**
     * The runtime server's package service. Its calls fail with an unchecked exception when the
     * server cannot be reached (ClientErrorHandler).
     */
    private static IPackageManager packageManager() {
        IPackageManager manager = IPackageManager.Stub.asInterface(RuntimeProviderUris.getService("package"));
        if (manager == null) {
            throw new IllegalStateException("the runtime server's package service is not available");
        }
        return manager;
    }

    /** Clears a guest package's data in the space; false when it is not installed. */
    public boolean clearPackageData(String packageName) {
        try {
            return packageManager().clearPackageData(packageName);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** Uninstalls a guest package from the space, with its data; false when it is not installed. */
    public boolean uninstallPackage(String packageName) {
        try {
            return packageManager().uninstallPackage(packageName);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /**
     * Installs an APK file, or a split app's folder, into the space, or updates the installed
     * version. A failure comes back in the result with its reason.
     */
    public InstallResult installPackage(String path, int flags) {
        try {
            return packageManager().installPackage(path, flags);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** The guest service that answers the intent, or null when none does. */
    public ServiceInfo resolveService(Intent intent, int flags) {
        try {
            return packageManager().resolveService(intent, flags);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** The guest activity that answers the intent for a user, or null when none does. */
    public ActivityInfo resolveActivityInfo(Intent intent, int userId) {
        try {
            return packageManager().resolveActivityInfo(intent, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** This process's ActivityThread, the framework's main-thread object. */
    public static ActivityThread mainThread() {
        return ActivityThread.currentActivityThread();
    }

    /** True when the guest package is installed in the space. */
    public boolean isInstalled(String packageName) {
        try {
            return packageManager().isInstalled(packageName);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** The guest package installed in the space, or null when it is not installed. */
    public InstalledPackage getInstalledPackage(String packageName, int flags) {
        try {
            return packageManager().getInstalledPackage(packageName, flags);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** The intent that launches the guest package for a user, or null when it has none. */
    public Intent getLaunchIntent(String packageName, int userId) {
        try {
            return packageManager().getLaunchIntent(packageName, userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** Lets guest apps see a package of the device outside the space. */
    public void addVisibleOutsidePackage(String packageName) {
        try {
            packageManager().addVisibleOutsidePackage(packageName);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    /** Hides a package of the device from guest apps again. */
    public void removeVisibleOutsidePackage(String packageName) {
        try {
            packageManager().removeVisibleOutsidePackage(packageName);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    /** True when guest apps may see the device's package. */
    public boolean isOutsidePackageVisible(String packageName) {
        try {
            return packageManager().isOutsidePackageVisible(packageName);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** True when a process of the guest package runs for a user. */
    public boolean isAppRunning(String packageName, int userId) {
        return ActivityManagerClient.getInstance().isAppRunning2(packageName, userId);
    }

    /** The installed guest package's ApplicationInfo for this process's user, or null. */
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        InstalledPackage installed = getInstalledPackage(packageName, flags);
        return installed != null ? installed.getApplicationInfo(getUserId()) : null;
    }

    /** Sets the host's handler for install and uninstall requests from guest apps. */
    public void setPackageRequestCallback(PackageRequestCallback callback) {
        packageRequestCallback = callback;
    }

    /** Sets the handler of a guest process's uncaught exceptions, set when its app is bound. */
    public void setCrashHandler(CrashHandler handler) {
        crashHandler = handler;
    }

    public CrashHandler getCrashHandler() {
        return crashHandler;
    }

    /** Sets the listener told of a guest app's start in its process. */
    public void setLifecycleListener(LifecycleListener listener) {
        lifecycleListener = listener;
    }

    public LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    /** Receives a guest app's request to install an APK file or to uninstall a package. */
    public interface PackageRequestCallback {
        void onRequestInstall(String filePath);

        void onRequestUninstall(String pkg);
    }
}
