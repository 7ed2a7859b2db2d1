package com.multi.appspace.runtime.client.core;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomaly;
import com.multi.appspace.runtime.client.ipc.RuntimeProviderUris;
import com.multi.appspace.runtime.os.OsUtils;
import com.multi.appspace.runtime.remote.InstallResult;
import com.multi.appspace.runtime.remote.InstalledPackage;
import com.multi.appspace.runtime.server.BinderProvider;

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
     * Reboots the space: ends every guest app process ("<host>:pN"), so each guest app starts
     * afresh on its next launch. They run under the host's uid, so the host may end them.
     */
    public void reboot() {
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
     * Clears a guest package's data in the space. Always false for now: the server's package
     * service has no call that clears data yet.
     */
    public boolean clearPackageData(String packageName) {
        return false;
    }

    /**
     * Uninstalls a guest package from the space. Always false for now: the server's package
     * service has no call that uninstalls yet.
     */
    public boolean uninstallPackage(String packageName) {
        return false;
    }

    /**
     * Installs an APK file into the space. Always a failed result for now: the server's package
     * service has no call that installs yet.
     */
    public InstallResult installPackage(String path, int flags) {
        InstallResult result = new InstallResult();
        result.success = false;
        result.error = "the space's package service cannot install packages yet";
        return result;
    }

    /**
     * The guest service that answers the intent, or null when none does. Always null for now: the
     * server's package service has no call that resolves services yet.
     */
    public ServiceInfo resolveService(Intent intent, int flags) {
        return null;
    }

    /**
     * The guest activity that answers the intent for a user, or null when none does. Always null
     * for now: the server's package service has no call that resolves activities yet.
     */
    public ActivityInfo resolveActivityInfo(Intent intent, int userId) {
        return null;
    }

    /** This process's ActivityThread, the framework's main-thread object. */
    public static ActivityThread mainThread() {
        return ActivityThread.currentActivityThread();
    }

    /**
     * True when the guest package is installed in the space. Always false for now: the server's
     * package service has no call that lists installed packages yet.
     */
    public boolean isInstalled(String packageName) {
        return false;
    }

    /**
     * The guest package installed in the space, or null when it is not installed. Always null for
     * now: the server's package service has no call that lists installed packages yet.
     */
    public InstalledPackage getInstalledPackage(String packageName, int flags) {
        return null;
    }

    /**
     * The intent that launches the guest package for a user, or null when it has none. Always
     * null for now: the server's package service has no call that resolves activities yet.
     */
    public Intent getLaunchIntent(String packageName, int userId) {
        return null;
    }

    /**
     * True when the guest package runs for a user. Always false for now: the server's activity
     * service has no call that tells which package a guest process runs.
     */
    public boolean isAppRunning(String packageName, int userId) {
        return false;
    }

    /** Sets the host's handler for install and uninstall requests from guest apps. */
    public void setPackageRequestCallback(PackageRequestCallback callback) {
        packageRequestCallback = callback;
    }

    /** Receives a guest app's request to install an APK file or to uninstall a package. */
    public interface PackageRequestCallback {
        void onRequestInstall(String filePath);

        void onRequestUninstall(String pkg);
    }
}
