package com.multi.appspace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.window.ActivityWindowInfo;

import appmirror.ActivityThreadRef;

import com.multi.appspace.app.product.FirebasePolicyControl;
import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.InvocationStubManager;
import com.multi.appspace.runtime.client.crash.CrashStore;
import com.multi.appspace.runtime.client.diagnostics.FrameworkIdentityAudit;
import com.multi.appspace.runtime.client.diagnostics.TrimMemoryObserver;
import com.multi.appspace.runtime.client.hook.delegate.FakeActivityRuntime;
import com.multi.appspace.runtime.client.ipc.StorageIpcClient;
import com.multi.appspace.runtime.server.am.HActivityManagerService;
import com.multi.appspace.runtime.server.config.HyperStorageService;
import com.multi.appspace.runtime.server.v3.V3ControlBrokerService;
import com.multi.appspace.runtime.server.memory.MemoryBroker;
import com.multi.appspace.runtime.server.memory.ProcessMemoryDiagnosticsBrokerService;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.WatchService;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as Android and adb play it on a device: it creates the application in the
 * chosen process, delivers intents to the app's components, launches the activities and services
 * that the app starts, and runs the main looper. Tests go through it the way the start command does.
 */
public final class Host {
    public static final String PACKAGE = R.class.getPackage().getName();

    public Application app;
    public final List<String> started = new ArrayList<>();
    public final List<Activity> activities = new ArrayList<>();
    /** The processes running in this JVM with their pids, and the process of each activity. */
    private final Map<String, Integer> processes = new LinkedHashMap<>();
    /** When each process started, in elapsed time (Process.getStartElapsedRealtime). */
    private final Map<String, Long> startTimes = new HashMap<>();
    private final Map<Activity, String> activityProcesses = new HashMap<>();
    private final Map<String, Application> applications = new HashMap<>();
    /** What launch messages named, created once the message has been handled. */
    private final List<Runnable> creations = new ArrayList<>();
    private String bootProcess;
    private final Handler.Callback launcher = this::handleMessage;
    /** Pids are not reused, as on a device. */
    private int nextPid = 1000;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public Integer resultCode;
    public String resultData;
    private int toastsSeen;
    private final PrintStream out;
    private static String processName;
    private static Application lastApplication;
    /** The binds (with their intent) and unbinds (none) that the app asked of Android, from any thread. */
    private static final List<Map.Entry<Intent, ServiceConnection>> BINDS =
            Collections.synchronizedList(new ArrayList<>());
    /** The app's connections to its own services, with the intent of each bind. */
    private final Map<ServiceConnection, Intent> bindings = new HashMap<>();
    /** The providers moved out of their manifest process, for each application. */
    private static final Map<Application, Set<String>> MOVED_PROVIDERS = new WeakHashMap<>();

    private Host(PrintStream out) {
        this.out = out;
    }

    /** Creates the application as Android does for the process {@code main}, {@code :x} or {@code :pN}. */
    public static Host boot(String process, PrintStream out) {
        String name = process == null || process.equals("main") ? PACKAGE
                : process.startsWith(":") ? PACKAGE + process : process;
        ShadowLog.stream = out;
        BINDS.clear();
        Host host = new Host(out);
        // ActivityThread's own handling of H's launch messages, under any callback the app sets.
        ReflectionHelpers.setField(mainHandler(), "mCallback", host.launcher);
        host.bootProcess = name;
        host.enterProcess(name);
        // The tests run one after another in one JVM, while each start of a process on Android
        // begins with its objects fresh: the runtime's per-process singletons are made fresh.
        freshClient();
        fresh(StorageIpcClient.getInstance());
        ReflectionHelpers.setStaticField(FirebasePolicyControl.class, "initialized", false);
        ReflectionHelpers.setStaticField(HyperStorageService.class, "instance", null);
        boolean restart = RuntimeEnvironment.getApplication() == lastApplication;
        host.app = RuntimeEnvironment.getApplication();
        lastApplication = host.app;
        fresh(HActivityManagerService.get(), host.app);
        fresh(V3ControlBrokerService.get());
        fresh(MemoryBroker.getInstance());
        ReflectionHelpers.<AtomicReference<?>>getStaticField(ProcessMemoryDiagnosticsBrokerService.class, "sService").set(null);
        // A second start in one test: Android creates the application of the new process.
        if (restart) host.createApplication();
        host.publishProcesses();
        ShadowApplication.setProcessName(name);
        startProviders(host.app, name);
        host.routeReceivers();
        return host;
    }

    private static void fresh(Object singleton, Object... arguments) {
        if (singleton == null) return;
        try {
            for (Constructor<?> constructor : singleton.getClass().getDeclaredConstructors()) {
                if (constructor.getParameterCount() != arguments.length) continue;
                constructor.setAccessible(true);
                Object fresh = constructor.newInstance(arguments);
                for (Field field : singleton.getClass().getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    field.set(singleton, field.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A process starts with its own client, hook layer (InvocationStubManager), identity audit, crash store and trim observer. */
    private static void freshClient() {
        fresh(HClientImpl.get());
        fresh(InvocationStubManager.getInstance());
        fresh(FakeActivityRuntime.getInstance());
        ReflectionHelpers.setStaticField(InvocationStubManager.class, "initialized", false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FrameworkIdentityAudit.class, "methodEntries").clear();
        ReflectionHelpers.<AtomicLong>getStaticField(FrameworkIdentityAudit.class, "lastSnapshotAtMs").set(0);
        ReflectionHelpers.<AtomicBoolean>getStaticField(FrameworkIdentityAudit.class, "snapshotScheduled").set(false);
        ReflectionHelpers.setStaticField(TrimMemoryObserver.class, "registered", false);
        // A guest's crash store is prepared at its bind: no store is bound before that.
        CrashStore.prepareGuestStore(null, 0, null, null, 0, 0);
    }

    private static Handler mainHandler() {
        return ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mH");
    }

    /**
     * Makes the JVM play a process: its name, pid and start time, and the device's list of running processes.
     * A process that is not running yet starts: Android creates the application in it.
     */
    private void enterProcess(String name) {
        boolean starting = !processes.containsKey(name);
        if (starting) {
            processes.put(name, nextPid++);
            startTimes.put(name, SystemClock.elapsedRealtime());
            publishProcesses();
        }
        processName = name;
        ShadowProcess.setProcessName(name);
        ShadowProcess.setPid(processes.get(name));
        ShadowProcess.setStartElapsedRealtime(startTimes.get(name));
        if (starting && app != null) {
            out.println("Process started: " + name);
            // A new process has its own main thread, whose H has no callback of the app yet.
            ReflectionHelpers.setField(mainHandler(), "mCallback", launcher);
            freshClient();
            applications.put(name, createApplication());
        }
    }

    /** Android creates the application of a new process, attached, and runs its onCreate. */
    private Application createApplication() {
        try {
            Application application = Instrumentation.newApplication(app.getClass(), app.getBaseContext());
            application.onCreate();
            return application;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android grants its account service ACCOUNT_MANAGER, which a guest's authenticator checks on
     * its caller, the space's account service; the server's messages may run while the JVM plays
     * any process, so each process holds it.
     */
    private void publishProcesses() {
        if (app == null) return;
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        processes.forEach((process, pid) -> {
            running.add(new ActivityManager.RunningAppProcessInfo(process, pid, null));
            shadowOf(app).grantPermissions(pid, android.os.Process.myUid(), Manifest.permission.ACCOUNT_MANAGER);
        });
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(running);
    }

    /** A guest component runs in its ":pN" process; the others in the process the host booted. */
    private void enterProcessOf(String componentProcess) {
        String guest = PACKAGE + ":p";
        enterProcess(componentProcess != null && componentProcess.startsWith(guest) ? componentProcess : bootProcess);
    }

    /**
     * Android runs each process of the manifest apart and creates a process's providers there;
     * Robolectric runs one and creates only its own. So each provider that names another process
     * is moved into this one and created here, and this process serves as that process too.
     */
    @SuppressWarnings("unchecked")
    private static void startProviders(Application app, String process) {
        PackageManager pm = app.getPackageManager();
        // A new start of the app (a second boot of the same data) moves and creates them again.
        Set<String> moved = MOVED_PROVIDERS.computeIfAbsent(app, key -> new HashSet<>());
        try {
            ProviderInfo[] providers =
                    pm.getPackageInfo(PACKAGE, PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                if (!moved.contains(info.name) && (info.processName == null || info.processName.equals(PACKAGE))) continue;
                moved.add(info.name);
                info.processName = process;
                shadowOf(pm).addOrUpdateProvider(info);
                Robolectric.buildContentProvider(
                        (Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android delivers a broadcast to a manifest receiver in the receiver's process: each delivery
     * to a receiver of a guest process ":pN" runs as that process, which starts if it does not run.
     */
    private void routeReceivers() {
        try {
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(PACKAGE, PackageManager.GET_RECEIVERS).receivers) {
                for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                    if (!info.processName.startsWith(PACKAGE + ":p") || !wrapper.broadcastReceiver.getClass().getName().equals(info.name)) continue;
                    wrapper.scheduler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void dispatchMessage(Message msg) {
                            String previous = processName;
                            enterProcess(info.processName);
                            super.dispatchMessage(msg);
                            enterProcess(previous);
                        }
                    };
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android names the process before the application is created; Robolectric binds the package
     * name, so this shadow (robolectric.properties) answers with the process the host chose.
     */
    @Implements(Application.class)
    public static class ProcessShadow extends ShadowApplication {
        @Implementation
        protected static String getProcessName() {
            return processName != null ? processName : PACKAGE;
        }
    }

    /**
     * Android's ActivityThread hands out its package manager, which the hook layer replaces in a
     * guest process; Robolectric's hands out its own each time, so this shadow
     * (robolectric.properties) gives the hooked one once it is set. Robolectric's answers no
     * getPackageInfo, which Android's answers from the device's packages (null for a missing one).
     */
    @Implements(ActivityThread.class)
    public static class PackageManagerShadow extends ShadowActivityThread {
        @Implementation
        public static Object getPackageManager() {
            Object hooked = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");
            if (hooked != null) return hooked;
            InvocationHandler device = Proxy.getInvocationHandler(ShadowActivityThread.getPackageManager());
            return Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class<?>[]{IPackageManager.class},
                    (proxy, method, args) -> {
                        if (!method.getName().equals("getPackageInfo")) return device.invoke(proxy, method, args);
                        try {
                            return RuntimeEnvironment.getApplication().getPackageManager()
                                    .getPackageInfo((String) args[0], ((Number) args[1]).intValue());
                        } catch (PackageManager.NameNotFoundException e) {
                            return null;
                        }
                    });
        }
    }

    /**
     * Robolectric's FileObserver opens an inotify instance for each observer and never closes it,
     * while a user may have only 128; the spools' observers are made anew at each start, so a
     * stopped one closes its instance here (robolectric.properties).
     */
    @Implements(FileObserver.class)
    public static class FileObserverShadow extends ShadowFileObserver {
        @Implementation
        @Override
        protected void stopWatching() {
            super.stopWatching();
            try {
                ReflectionHelpers.<WatchService>getField(this, "watchService").close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    /**
     * Android's binder driver keeps each thread's calling identity, which clearCallingIdentity and
     * restoreCallingIdentity save and set as one token (uid in the high half, pid in the low);
     * Robolectric keeps the identity but leaves those two calls empty, so this shadow (a test's
     * {@code @Config}) plays them.
     */
    @Implements(Binder.class)
    public static class BinderShadow extends ShadowBinder {
        @Implementation
        protected static long clearCallingIdentity() {
            long token = ((long) Binder.getCallingUid() << 32) | (Binder.getCallingPid() & 0xffffffffL);
            restoreCallingIdentity(((long) android.os.Process.myUid() << 32) | android.os.Process.myPid());
            return token;
        }

        @Implementation
        protected static void restoreCallingIdentity(long token) {
            int uid = (int) (token >> 32);
            setCallingIdentityForCurrentThread(CallingIdentity.newBuilder().setUid(uid)
                    .setPid((int) token).setUserHandle(android.os.UserHandle.getUserHandleForUid(uid)).build());
        }
    }

    /**
     * Android binds a service in its process and hands the connection the service's binder;
     * Robolectric answers with no binder. This shadow (robolectric.properties) queues the app's
     * binds and unbinds for {@link #run}, which plays Android's part.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindShadow extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            BINDS.add(new AbstractMap.SimpleEntry<>(intent, connection));
            return RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) != null;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            BINDS.add(new AbstractMap.SimpleEntry<>(null, connection));
        }
    }

    /**
     * Runs {@code am} command lines in turn in one process, with its data kept between them, and
     * prints after each what a person or adb would see. The first command's process is the one.
     */
    public static Host command(List<List<String>> commands, PrintStream out) {
        Host host = null;
        for (List<String> args : commands) {
            String verb = args.isEmpty() ? "start" : args.get(0);
            if (verb.equals("appops") && args.size() == 5 && args.get(3).equals("SYSTEM_ALERT_WINDOW")) {
                // adb's appops set <package> SYSTEM_ALERT_WINDOW allow|deny: the overlay permission.
                ShadowSettings.setCanDrawOverlays(args.get(4).equals("allow"));
                out.println("Overlay permission: " + args.get(4));
                continue;
            }
            if (verb.equals("setprop") && args.size() == 3) {
                // adb's shell setprop <key> <value>: a system property (Robolectric's).
                SystemProperties.set(args.get(1), args.get(2));
                out.println("Property: " + args.get(1) + "=" + args.get(2));
                continue;
            }
            if (verb.equals("cmd") && args.size() == 6 && args.get(1).equals("jobscheduler") && args.get(2).equals("run")) {
                // adb's cmd jobscheduler run -f <package> <job-id>: the device runs a scheduled job now.
                if (host == null) host = boot(null, out);
                host.resultCode = null;
                host.runJob(Integer.parseInt(args.get(5)));
                host.run(3000);
                host.report();
                continue;
            }
            String process = null;
            Intent intent = new Intent();
            Uri data = null;
            String type = null;
            for (int i = 1; i < args.size(); i++) {
                String opt = args.get(i);
                switch (opt) {
                    case "-n": intent.setComponent(component(args.get(++i))); break;
                    case "-a": intent.setAction(args.get(++i)); break;
                    case "-d": data = Uri.parse(args.get(++i)); break;
                    case "-t": type = args.get(++i); break;
                    case "--es": intent.putExtra(args.get(++i), args.get(++i)); break;
                    case "--ei": intent.putExtra(args.get(++i), Integer.parseInt(args.get(++i))); break;
                    case "--ez": intent.putExtra(args.get(++i), Boolean.parseBoolean(args.get(++i))); break;
                    case "--process": process = args.get(++i); break;
                    default: throw new IllegalArgumentException("unknown option: " + opt);
                }
            }
            // As am does: the data and the type together (setData alone drops the type, and back).
            if (data != null || type != null) intent.setDataAndType(data, type);
            if (host == null) {
                host = boot(process, out);
                out.println("Process: " + Application.getProcessName());
            }
            host.resultCode = null;
            host.toastsSeen = ShadowToast.shownToastCount();
            switch (verb) {
                case "start": host.start(intent); break;
                case "broadcast": host.broadcast(intent); break;
                case "startservice": host.startService(intent); break;
                default: throw new IllegalArgumentException("unknown command: " + verb);
            }
            host.run(3000);
            host.report();
        }
        return host;
    }

    static ComponentName component(String text) {
        ComponentName name = ComponentName.unflattenFromString(text);
        if (name == null) {
            throw new IllegalArgumentException("bad component: " + text);
        }
        return name;
    }

    /** Starts an activity; with no component and no action, the launcher. */
    public Host start(Intent intent) {
        if (intent.getComponent() == null && intent.getAction() == null) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
            if (launcher == null) {
                out.println("Error: the manifest names no launcher activity");
                return this;
            }
            intent = launcher.putExtras(intent);
        }
        out.println("Starting: " + intent);
        launchActivity(intent);
        return this;
    }

    public Host startService(Intent intent) {
        out.println("Starting service: " + intent);
        launchService(intent);
        return this;
    }

    /** Sends an ordered broadcast and keeps the result that the last receiver leaves. */
    public Host broadcast(Intent intent) {
        out.println("Broadcasting: " + intent);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                resultCode = getResultCode();
                resultData = getResultData();
            }
        }, null, 0, null, null);
        return this;
    }

    /** Runs the main looper for about {@code millis} of its time, launching what the app starts. */
    public Host run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            create();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                launchActivity(next);
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                launchService(next);
            }
            while (!BINDS.isEmpty()) bind(BINDS.remove(0));
            endKilledProcesses();
            // As on Android, a service that stopped itself is destroyed.
            services.values().removeIf(service -> {
                if (!shadowOf(service.get()).isStoppedBySelf()) return false;
                out.println("Service stopped: " + service.get().getClass().getName());
                service.destroy();
                return true;
            });
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /** Runs the main looper in steps, about 5 s of its time at most, until the condition holds. */
    public Host runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) run(100);
        return this;
    }

    /** The activity that a person sees: the last one launched that is not finishing. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return null;
    }

    /**
     * Android hands a launch to the process's main thread as a message to ActivityThread's H: an
     * activity in a client transaction with its launch item, a service as CREATE_SERVICE. The app's
     * callback on H sees it first; what it lets through is created here by {@link #handleMessage}.
     */
    private void launchActivity(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            out.println("Error: no activity in the manifest for " + intent);
            return;
        }
        enterProcessOf(info.activityInfo.processName);
        ClientTransaction transaction = ClientTransaction.obtain(null);
        transaction.addTransactionItem(LaunchActivityItem.obtain(new Binder(), intent, 0, info.activityInfo,
                new Configuration(), new Configuration(), 0, null, null, 0, null, null, null, null, null,
                false, null, null, null, null, false, null, null, new ActivityWindowInfo()));
        Handler handler = mainHandler();
        handler.dispatchMessage(Message.obtain(handler, ActivityThreadRef.HRef.EXECUTE_TRANSACTION.get(), transaction));
        finishLaunch();
    }

    /**
     * The messages that the app's callback posts again for a launch run in the launch's process;
     * then the JVM plays the process it booted again.
     */
    private void finishLaunch() {
        shadowOf(Looper.getMainLooper()).idle();
        create();
        enterProcess(bootProcess);
    }

    /** Creates what the handled launch messages named, each in the process that handled it. */
    private void create() {
        while (!creations.isEmpty()) creations.remove(0).run();
    }

    private void launchService(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            out.println("Error: no service in the manifest for " + intent);
            return;
        }
        enterProcessOf(info.serviceInfo.processName);
        try {
            started.add("service " + info.serviceInfo.name);
            out.println("Service started: " + info.serviceInfo.name);
            // As on Android, a running service gets the new start command without a new onCreate.
            ServiceController<? extends Service> service = runningService(info.serviceInfo, intent);
            if (service != null) service.withIntent(intent).startCommand(0, started.size());
        } catch (ClassNotFoundException e) {
            out.println("Error: service class missing: " + info.serviceInfo.name);
        }
        enterProcess(bootProcess);
    }

    /**
     * Android's part of a bind: the service is created in its process (through H's CREATE_SERVICE
     * when it does not run) and gets onBind there; the connection gets the binder. An unbind
     * (no intent) gives the service onUnbind.
     */
    private void bind(Map.Entry<Intent, ServiceConnection> request) {
        boolean unbind = request.getKey() == null;
        Intent intent = unbind ? bindings.remove(request.getValue()) : request.getKey();
        ResolveInfo info = intent == null ? null : app.getPackageManager().resolveService(intent, 0);
        if (info == null) return;
        ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        enterProcessOf(info.serviceInfo.processName);
        IBinder binder = null;
        try {
            ServiceController<? extends Service> controller = unbind
                    ? services.get(Class.forName(info.serviceInfo.name)) : runningService(info.serviceInfo, intent);
            Service service = controller != null ? controller.get() : null;
            if (service != null && unbind) service.onUnbind(intent);
            if (service != null && !unbind) binder = service.onBind(intent);
        } catch (ClassNotFoundException e) {
            out.println("Error: service class missing: " + info.serviceInfo.name);
        }
        enterProcess(bootProcess);
        if (binder == null) return;
        bindings.put(request.getValue(), intent);
        request.getValue().onServiceConnected(name, binder);
    }

    /**
     * Android's `am send-trim-memory`: the process's main thread hands the level to its
     * applications' memory callbacks, the host's and the guest's bound there.
     */
    public Host trimMemory(String process, int level) {
        enterProcess(process);
        applications.getOrDefault(process, app).onTrimMemory(level);
        Application guest = HClientImpl.get().getCurrentApplication();
        if (guest != null) guest.onTrimMemory(level);
        enterProcess(bootProcess);
        return this;
    }

    /**
     * Runs a pending job as Android's job scheduler does: its service is created in its process
     * through H's CREATE_SERVICE and bound, and gets onStartJob with the job's parameters.
     */
    public Host runJob(int jobId) {
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(jobId);
        if (job == null) {
            out.println("Error: no pending job " + jobId);
            return this;
        }
        try {
            ServiceInfo info = app.getPackageManager().getServiceInfo(job.getService(), 0);
            enterProcessOf(info.processName);
            out.println("Running job " + jobId + ": " + info.name);
            ((JobService) runningService(info, new Intent().setComponent(job.getService())).get()).onStartJob(new JobParameters(new Binder(), null, jobId,
                    job.getExtras(), null, null, 0, false, false, false, null, null, null));
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            out.println("Error: no job service in the manifest for " + job.getService());
        }
        enterProcess(bootProcess);
        return this;
    }

    /**
     * The service in this process, created first through H's CREATE_SERVICE, as Android hands it
     * to the process, when it does not run; null when it could not be created.
     */
    private ServiceController<? extends Service> runningService(ServiceInfo info, Intent intent)
            throws ClassNotFoundException {
        Class<?> type = Class.forName(info.name);
        if (!services.containsKey(type)) {
            Object data = ReflectionHelpers.callConstructor(Class.forName("android.app.ActivityThread$CreateServiceData"));
            ReflectionHelpers.setField(data, "info", info);
            ReflectionHelpers.setField(data, "intent", intent);
            Handler handler = mainHandler();
            handler.dispatchMessage(Message.obtain(handler, ActivityThreadRef.HRef.CREATE_SERVICE.get(), data));
            shadowOf(Looper.getMainLooper()).idle();
            create();
        }
        return services.get(type);
    }

    /** ActivityThread's part: creates the activity or service that a launch message names. */
    @SuppressWarnings("unchecked")
    private boolean handleMessage(Message msg) {
        if (msg.what == ActivityThreadRef.HRef.CREATE_SERVICE.get()) {
            ServiceInfo info = ReflectionHelpers.getField(msg.obj, "info");
            Intent intent = ReflectionHelpers.getField(msg.obj, "intent");
            creations.add(() -> {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
                    services.put(type, Robolectric.buildService(type, intent).create());
                } catch (ClassNotFoundException e) {
                    out.println("Error: service class missing: " + info.name);
                }
            });
            return true;
        }
        Object item = ActivityThreadRef.LaunchActivityItemRef.find(msg.obj);
        if (msg.what != ActivityThreadRef.HRef.EXECUTE_TRANSACTION.get() || item == null) return false;
        ActivityInfo info = ActivityThreadRef.LaunchActivityItemRef.mInfo.get(item);
        Intent intent = ActivityThreadRef.LaunchActivityItemRef.mIntent.get(item);
        IBinder token = ActivityThreadRef.LaunchActivityItemRef.mActivityToken.get(item);
        String process = processName;
        creations.add(() -> createActivity(info, intent, token, process));
        return true;
    }

    @SuppressWarnings("unchecked")
    private void createActivity(ActivityInfo info, Intent intent, IBinder token, String process) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            started.add("activity " + info.name);
            out.println("Activity started: " + info.name);
            Activity activity = controller.get();
            try {
                controller.create();
            } catch (RuntimeException e) {
                crash(process, e);
                return;
            }
            // The activity belongs to the application of its process; a guest's activity, which
            // ActivityThread makes over the guest's package (LoadedApk), to the guest's application.
            Application guest = HClientImpl.get().getCurrentApplication();
            if (!PACKAGE.equals(info.packageName) && guest != null) {
                Context base = guest;
                while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();
                Context context = base.createConfigurationContext(activity.getResources().getConfiguration());
                ReflectionHelpers.setField(ContextWrapper.class, activity, "mBase", context);
                ReflectionHelpers.setField(Activity.class, activity, "mApplication", guest);
            } else if (applications.containsKey(process)) {
                ReflectionHelpers.setField(Activity.class, activity, "mApplication", applications.get(process));
            }
            controller.start().postCreate(null).resume().visible();
            // The activity runs under the token of its launch, which the app has reported.
            ReflectionHelpers.setField(Activity.class, activity, "mToken", token);
            activities.add(activity);
            activityProcesses.put(activity, process);
        } catch (ClassNotFoundException e) {
            out.println("Error: activity class missing: " + info.name);
        }
    }

    /** A process that was killed ends: its activities go and the device no longer lists it. */
    private void endKilledProcesses() {
        for (String process : new ArrayList<>(processes.keySet())) {
            if (!process.equals(bootProcess) && ShadowProcess.wasKilled(processes.get(process))) endProcess(process);
        }
    }

    private void endProcess(String process) {
        processes.remove(process);
        publishProcesses();
        out.println("Process ended: " + process);
        // The app's connections to services of that process are told they are disconnected.
        bindings.entrySet().removeIf(binding -> {
            ServiceInfo info = app.getPackageManager().resolveService(binding.getValue(), 0).serviceInfo;
            if (!process.equals(info.processName)) return false;
            binding.getKey().onServiceDisconnected(new ComponentName(info.packageName, info.name));
            return true;
        });
        activityProcesses.forEach((activity, name) -> {
            if (name.equals(process)) activity.finish();
        });
    }

    /**
     * An exception that leaves the main thread goes to the process's uncaught-exception handler,
     * which ends the process. Here the handler runs up to its exit, which ends that process only.
     */
    private void crash(String process, Throwable error) {
        out.println("Crash in " + process + ": " + error);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("process exit " + status);
            }
        });
        try {
            if (handler != null) handler.uncaughtException(Thread.currentThread(), error);
        } catch (SecurityException exit) {
            out.println("Process exit: " + exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        if (!process.equals(bootProcess)) endProcess(process);
    }

    /** Prints the broadcast's result, the top activity, the last new toast and an open dialog with their texts. */
    public void report() {
        if (resultCode != null) {
            out.println("Broadcast completed: result=" + resultCode
                    + (resultData == null ? "" : ", data=\"" + resultData + "\""));
        }
        Activity top = top();
        out.println("Top activity: " + (top == null ? "none" : top.getClass().getName()));
        if (top != null) {
            for (String text : texts(top.getWindow().getDecorView())) out.println("  " + text);
        }
        for (View window : ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && window.getVisibility() == View.VISIBLE
                    && activities.stream().noneMatch(activity -> activity.getWindow().getDecorView() == window)) {
                // An activity window that the app added itself, as the fake activity runtime does.
                out.println("Activity window: " + params.getTitle());
                for (String text : texts(window)) out.println("  " + text);
            }
            boolean panel = params.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            if (params.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && !panel) continue;
            out.println((panel ? "Panel window: " : "Overlay window: ") + params.getTitle());
            for (String text : texts(window)) out.println("  " + text);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.println("Dialog:");
            for (String text : texts(dialog.getWindow().getDecorView())) out.println("  " + text);
        }
    }

    /** The first visible view in a tree that shows this text, as a person would find a button. */
    public static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts that a person sees in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
