package com.multi.appspace.runtime.client;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.multi.appspace.runtime.client.core.InvocationStubManager;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomaly;
import com.multi.appspace.runtime.client.diagnostics.TrimMemoryObserver;
import com.multi.appspace.runtime.client.fixer.ExternalStorageFixer;
import com.multi.appspace.runtime.client.hook.delegate.DelegateHookFactory;
import com.multi.appspace.runtime.client.hook.delegate.LifecycleListener;
import com.multi.appspace.runtime.client.memory.MemoryAgentRegistrar;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.ipc.ProcessMemoryDiagnostics;
import com.multi.appspace.runtime.client.ipc.ServiceFetcher;
import com.multi.appspace.runtime.os.OsUtils;
import com.multi.appspace.runtime.remote.DeviceInfo;
import com.multi.appspace.runtime.remote.InstalledPackage;
import com.multi.appspace.runtime.server.IDeviceManager;

import app.runtime.protocol.RuntimeProtocol;

/**
 * The guest app bound in this process: its ApplicationInfo, process name, virtual uid and virtual
 * pid. A process that no guest app is bound to (main, server, a guest slot before its first bind)
 * has none: no package or process name, and -1 for both ids.
 */
public final class HClientImpl {
    private static final HClientImpl INSTANCE = new HClientImpl();

    private volatile ApplicationInfo currentApplicationInfo;
    private volatile int vuid = -1;
    private volatile int vpid = -1;
    private volatile DeviceInfo deviceInfo;
    private volatile String processName;
    private volatile IBinder token;
    private volatile ClassLoader classLoader;
    private volatile Application currentApplication;
    private volatile String launchToken;

    private HClientImpl() {
    }

    public static HClientImpl get() {
        return INSTANCE;
    }

    public String getCurrentPackage() {
        ApplicationInfo info = currentApplicationInfo;
        return info != null ? info.packageName : null;
    }

    /** The guest process name this process was bound as, or null while none is bound. */
    public String getProcessName() {
        return processName;
    }

    public ApplicationInfo getCurrentApplicationInfo() {
        return currentApplicationInfo;
    }

    public int getVUid() {
        return vuid;
    }

    public int getVpid() {
        return vpid;
    }

    /** The base uid (app id) of the virtual uid; -1 while none is bound. */
    public int getBaseVUid() {
        return OsUtils.resolveUid(vuid);
    }

    /** The device identity the bound guest user sees, or null while none is bound. */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * This process's token, or null until the server has initialised it: the server keeps a
     * guest process record for this pid once the process has reported itself.
     */
    public IBinder getToken() {
        if (token == null && ActivityManagerClient.getInstance().isAppPid2(Process.myPid())) {
            synchronized (HClientImpl.class) {
                if (token == null) {
                    token = new Binder();
                }
            }
        }
        return token;
    }

    /** True once a guest app is bound in this process. */
    public boolean isBound() {
        return currentApplication != null;
    }

    public Application getCurrentApplication() {
        return currentApplication;
    }

    /**
     * The class loader over a guest's APK; its parent is the runtime's own loader. The bound
     * app's loader is kept and given again for its package.
     */
    public ClassLoader getClassLoader(ApplicationInfo info) {
        ClassLoader loader = classLoader;
        if (loader != null && info.packageName.equals(getCurrentPackage())) {
            return loader;
        }
        return new dalvik.system.PathClassLoader(info.sourceDir, info.nativeLibraryDir,
                HClientImpl.class.getClassLoader());
    }

    /** The launch token of this guest process, which its diagnostics name it by; null until bound. */
    public String getLaunchToken() {
        return launchToken;
    }

    /** Binds a guest app in this process to run a component of it, such as a service. */
    public void bindApplication(String packageName, String processName) {
        bindApplicationForActivity(packageName, processName, null);
    }

    /**
     * Binds a guest app in this process: the server gives the process its virtual ids, then the
     * guest's Application is made from its APK and created. The intent is the launch that asked
     * for the bind, null for other components; it carries the process's launch token. The
     * process's memory agents register with the server's "memory" and diagnostics brokers. The crash
     * handler and lifecycle listener that the app's delegate gave the runtime are set around the
     * guest's onCreate. Does nothing when an app is already bound or the package is not installed
     * in the space for the user that the server gave the process.
     */
    public synchronized void bindApplicationForActivity(String packageName, String processName, Intent intent) {
        if (isBound()) {
            return;
        }
        ActivityManagerClient activityManager = ActivityManagerClient.getInstance();
        int knownUid = activityManager.getUidByPid2(Process.myPid());
        int userId = knownUid >= 0 ? OsUtils.getUserId(knownUid) : 0;
        // The info of the process's user, whose data folder the guest runs with.
        InstalledPackage installed = SpaceRuntime.get().getInstalledPackage(packageName, 0);
        ApplicationInfo info = installed != null ? installed.getApplicationInfo(userId) : null;
        if (info == null) {
            return;
        }
        String process = processName != null ? processName : packageName;
        vpid = activityManager.initProcess2(process, packageName, userId);
        // A process the server knew already keeps its uid; initProcess attaches one it did not.
        vuid = knownUid >= 0 ? knownUid : activityManager.getUidByPid2(Process.myPid());
        deviceInfo = deviceInfoOf(userId);
        this.processName = process;
        currentApplicationInfo = info;
        classLoader = getClassLoader(info);
        if (intent != null) {
            launchToken = intent.getStringExtra(RuntimeProtocol.EXTRA_PROCESS_LAUNCH_TOKEN);
        }
        SpaceRuntime runtime = SpaceRuntime.get();
        // The guest identity of this process's anomaly store and identity audit. recordEvent names
        // these two (processRole, userId), but what it hands them to reads the user id and vuid.
        RuntimeAnomaly.recordEvent(runtime.getHostContext(), userId, packageName, process, vuid, vpid);
        MemoryAgentRegistrar.register(userId, vpid, packageName, process);
        ProcessMemoryDiagnostics.getInstance().registerAgent(userId, vuid, vpid, packageName, process, launchToken);
        if (runtime.getCrashHandler() != null) {
            Thread.setDefaultUncaughtExceptionHandler(runtime.getCrashHandler());
        }
        LifecycleListener listener = runtime.getLifecycleListener();
        try {
            Context context = SpaceRuntime.get().getHostContext().createApplicationContext(info,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            String className = info.className != null ? info.className : Application.class.getName();
            Application application = Instrumentation.newApplication(classLoader.loadClass(className), context);
            currentApplication = application;
            ExternalStorageFixer.fixContext(application);
            TrimMemoryObserver.register(application, launchToken);
            if (listener != null) {
                listener.onAppCreated(application);
            }
            application.onCreate();
            if (listener != null) {
                listener.onAppAttached(application);
            }
            // The delegate hook: the guest's activity callbacks reach the runtime's delegates.
            InvocationStubManager.getInstance().startProxy(DelegateHookFactory.DelegateHookTask.class);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("cannot bind " + packageName, e);
        }
    }

    /** The device identity the space keeps for the user, from the server's device service. */
    private static DeviceInfo deviceInfoOf(int userId) {
        try {
            return IDeviceManager.Stub.asInterface(ServiceFetcher.get("device")).getDeviceInfo(userId);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }
}
