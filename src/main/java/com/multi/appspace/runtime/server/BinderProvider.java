/*
 * Hosts the runtime's named Binder services inside a ContentProvider and answers three call
 * methods. onCreate starts a daemon in every process. In the server process only, it bootstraps
 * and verifies the persisted runtime state and, if both steps succeed, registers each service in
 * BinderRegistry under a fixed name. Clients obtain an IServiceFetcher binder through the "@" call
 * and use it to add, look up or remove services. A status call reports the migration decision from
 * the state database, forced to BLOCKED until the startup gate is done, and a retry call reruns
 * bootstrap and service start; ready and bootstrapError are shared across these paths and are
 * volatile.
 */
package com.multi.appspace.runtime.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.diagnostics.DiagnosticEvent;
import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomaly;
import com.multi.appspace.runtime.client.stub.DaemonService;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.server.accounts.HAccountManagerService;
import com.multi.appspace.runtime.server.am.ActivityAppLinker;
import com.multi.appspace.runtime.server.am.HActivityManagerService;
import com.multi.appspace.runtime.server.device.HDeviceManagerService;
import com.multi.appspace.runtime.server.interfaces.IServiceFetcher;
import com.multi.appspace.runtime.server.job.HJobSchedulerService;
import com.multi.appspace.runtime.server.location.HyperLocationService;
import com.multi.appspace.runtime.server.memory.MemoryBroker;
import com.multi.appspace.runtime.server.memory.ProcessMemoryDiagnosticsBrokerService;
import com.multi.appspace.runtime.server.notification.HNotificationManagerService;
import com.multi.appspace.runtime.server.pm.HAppManagerService;
import com.multi.appspace.runtime.server.pm.HPackageManagerService;
import com.multi.appspace.runtime.server.pm.HUserManagerService;
import com.multi.appspace.runtime.server.state.LegacySnapshotImporter;
import com.multi.appspace.runtime.server.state.MigrationState;
import com.multi.appspace.runtime.server.state.RuntimeStateBootstrapper;
import com.multi.appspace.runtime.server.state.StateDatabaseHelper;
import com.multi.appspace.runtime.server.v3.V3ControlBrokerService;
import com.multi.appspace.runtime.server.config.HyperStorageService;

import compat.BundleExtras;

public final class BinderProvider extends ContentProvider {

    private static final String TAG = "SpaceRuntimeBinderProvider";
    /**
     * The gate is static, so it is shared by every instance. startServices starts it,
     * queryRuntimeState and retryStartup check isDone, and runAfterStartup hands it an
     * initializer.
     */
    private static final InitializerGate startupGate = new InitializerGate();

    private final ServiceFetcher serviceFetcher = new ServiceFetcher();
    /**
     * Becomes true only after every registration in startServices has completed. Later calls then
     * skip registration and only start the gate.
     */
    private volatile boolean ready;
    /**
     * Holds the text of the latest bootstrap or startup failure and is reset to null once
     * bootstrap and verify both pass. queryRuntimeState prefers it as the message when services
     * are not ready.
     */
    private volatile String bootstrapError;

    /**
     * This is the binder handed out by the "@" call. It drops a null name or binder instead of
     * passing it to BinderRegistry.
     */
    private class ServiceFetcher extends IServiceFetcher.Stub {

        @Override
        public void addService(String name, IBinder service) throws RemoteException {
            if (name != null && service != null) {
                BinderRegistry.publishService(name, service);
            }
        }

        @Override
        public IBinder getService(String name) throws RemoteException {
            // A null name returns null without touching the registry.
            return name != null ? BinderRegistry.getService(name) : null;
        }

        @Override
        public void removeService(String name) throws RemoteException {
            if (name != null) {
                BinderRegistry.removeService(name);
            }
        }
    }

    /**
     * Unlike ServiceFetcher.addService this has no null checks; its only callers pass fixed names
     * and service instances.
     */
    private void registerService(String name, IBinder service) {
        BinderRegistry.publishService(name, service);
    }

    /**
     * Works in two stages: bootstrap (or retryBootstrap when retry is true) with the app's
     * versionCode and versionName, then verifyReady on a fresh bootstrapper. A failure in either
     * stage records bootstrapError, logs, reports a CRITICAL anomaly under its own key and returns
     * false, so no services get registered. The method returns true only when both stages pass.
     */
    private boolean bootstrapRuntimeState(Context context, boolean retry) {
        try {
            // A failure to read the app's own package info lands in the same catch and counts as a
            // bootstrap failure.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            RuntimeStateBootstrapper bootstrapper = new RuntimeStateBootstrapper(context);
            if (retry) {
                bootstrapper.retryBootstrap(new LegacySnapshotImporter(),
                        info.versionCode, info.versionName);
            } else {
                bootstrapper.bootstrap(new LegacySnapshotImporter(),
                        info.versionCode, info.versionName);
            }
        } catch (Throwable throwable) {
            bootstrapError = throwable.toString();
            LogHelper.warn(TAG,
                    "Runtime state bootstrap blocked; mutable services are not registered",
                    throwable);
            RuntimeAnomaly.report("runtime.state_bootstrap_failed",
                    RuntimeAnomaly.Severity.CRITICAL, throwable, DiagnosticEvent.EMPTY);
            return false;
        }

        try {
            new RuntimeStateBootstrapper(context).verifyReady();
        } catch (Throwable throwable) {
            bootstrapError = throwable.toString();
            LogHelper.warn(TAG,
                    "Runtime state backend enable blocked; mutable services are not registered",
                    throwable);
            RuntimeAnomaly.report("runtime.state_backend_enable_failed",
                    RuntimeAnomaly.Severity.CRITICAL, throwable, DiagnosticEvent.EMPTY);
            return false;
        }

        bootstrapError = null;
        return true;
    }

    /**
     * Synchronized so that onCreate and a concurrent retry cannot run the registrations twice. The
     * order is significant: each service's systemReady runs before it is registered, and the link
     * and the app scan come only after the services they use exist.
     */
    private synchronized void startServices(Context context) {
        if (ready) {
            startupGate.start();
            return;
        }

        HPackageManagerService.systemReady();
        registerService("package", HPackageManagerService.get());

        HActivityManagerService.systemReady(context);
        registerService("activity", HActivityManagerService.get());

        registerService("user", HUserManagerService.get());

        HAppManagerService.systemReady();
        registerService("app", HAppManagerService.get());

        // Runs only after both the activity and app services have been readied and registered.
        ActivityAppLinker.link(HActivityManagerService.get(), HAppManagerService.get());

        registerService("job", HJobSchedulerService.get());

        HNotificationManagerService.systemReady(context);
        registerService("notification", HNotificationManagerService.get());

        // The app scan runs after the app, job and notification services are registered.
        HAppManagerService.get().scanApps();

        HAccountManagerService.systemReady();
        registerService("account", HAccountManagerService.get());

        registerService("vs", HyperStorageService.get());
        registerService("device", HDeviceManagerService.get());
        registerService("virtual-loc", HyperLocationService.get());
        registerService("v3-control", V3ControlBrokerService.get());

        registerService("memory", MemoryBroker.getInstance());

        // Register per-process memory diagnostics broker
        ProcessMemoryDiagnosticsBrokerService diagnosticsBroker =
                ProcessMemoryDiagnosticsBrokerService.get();
        diagnosticsBroker.systemReady(context);
        registerService("process-memory-diagnostics", diagnosticsBroker);

        // Set only at the very end. If anything above throws, ready stays false, so a later retry
        // reruns the whole sequence from the package service onward.
        ready = true;
        startupGate.start();
    }

    /**
     * Outside the server process, or with no context, this returns only RETRY_READY=false.
     * Otherwise it reruns bootstrap with retry set, starts services on success and reports
     * RETRY_READY as whether the gate is done; any throwable is recorded and reported. In that
     * path the reply also carries every key from queryRuntimeState.
     */
    private Bundle retryStartup() {
        Bundle result = new Bundle();
        Context context = getContext();
        boolean retryReady = false;
        if (context == null || !SpaceRuntime.get().isServerProcess()) {
            result.putBoolean("com.multi.appspace.runtime.state.RETRY_READY", false);
            return result;
        }
        try {
            if (bootstrapRuntimeState(context, true)) {
                startServices(context);
                retryReady = startupGate.isDone();
            }
        } catch (Throwable throwable) {
            bootstrapError = throwable.toString();
            RuntimeAnomaly.report("runtime.startup_failed",
                    RuntimeAnomaly.Severity.CRITICAL, throwable, DiagnosticEvent.EMPTY);
        }
        result.putAll(queryRuntimeState());
        result.putBoolean("com.multi.appspace.runtime.state.RETRY_READY", retryReady);
        return result;
    }

    /**
     * DECISION comes from the inspected plan's state name and BOOTSTRAP from its stateName, with a
     * failure code and message read from the database's meta rows when present. Any throwable
     * yields BLOCKED, the exception class name, and its message (or "" when null).
     */
    private Bundle queryRuntimeState() {
        Bundle result = new Bundle();
        Context context = getContext();
        if (context == null || !SpaceRuntime.get().isServerProcess()) {
            result.putString("com.multi.appspace.runtime.state.DECISION", "BLOCKED");
            result.putString("com.multi.appspace.runtime.state.FAILURE_MESSAGE",
                    "Runtime server process is not in startup state");
            return result;
        }
        try {
            RuntimeStateBootstrapper.MigrationPlan plan =
                    new RuntimeStateBootstrapper(context).inspectState();
            result.putString("com.multi.appspace.runtime.state.DECISION", plan.state.name());
            result.putString("com.multi.appspace.runtime.state.BOOTSTRAP", plan.stateName);
            // The database is opened only to read the two meta values, and the finally block
            // closes it even if a query throws.
            SQLiteDatabase database = new StateDatabaseHelper(context)
                    .getWritableDatabase();
            try {
                String failureCode = MigrationState.queryMeta(database, "migration_failure");
                if (failureCode != null) {
                    result.putString("com.multi.appspace.runtime.state.FAILURE", failureCode);
                    result.putString("com.multi.appspace.runtime.state.FAILURE_MESSAGE",
                            MigrationState.queryMeta(database, "migration_failure_message"));
                }
            } finally {
                database.close();
            }
        } catch (Throwable throwable) {
            result.putString("com.multi.appspace.runtime.state.DECISION", "BLOCKED");
            result.putString("com.multi.appspace.runtime.state.FAILURE",
                    throwable.getClass().getName());
            result.putString("com.multi.appspace.runtime.state.FAILURE_MESSAGE",
                    throwable.getMessage() == null ? "" : throwable.getMessage());
        }
        // A READY plan is downgraded to BLOCKED with code runtime_services_not_ready until the
        // startup gate is done. A client therefore sees READY only when the persisted state and
        // service startup both agree, and the message shows bootstrapError when one was recorded.
        if ("READY".equals(
                result.getString("com.multi.appspace.runtime.state.DECISION"))
                && !startupGate.isDone()) {
            result.putString("com.multi.appspace.runtime.state.DECISION", "BLOCKED");
            result.putString("com.multi.appspace.runtime.state.FAILURE", "runtime_services_not_ready");
            result.putString("com.multi.appspace.runtime.state.FAILURE_MESSAGE",
                    bootstrapError != null
                            ? bootstrapError
                            : "Runtime services have not completed initialization");
        }
        return result;
    }

    /**
     * The gate is static, so an initializer can be supplied before any provider instance exists.
     */
    public static void runAfterStartup(Runnable initializer) {
        startupGate.setInitializer(initializer);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // "@" returns the fetcher binder under the BINDER extra. Any method name not matched below
        // returns null.
        if ("@".equals(method)) {
            Bundle reply = new Bundle();
            BundleExtras.putBinder(reply, "com.multi.appspace.runtime.extra.BINDER",
                    serviceFetcher);
            return reply;
        }
        if ("com.multi.appspace.runtime.method.RUNTIME_STATE_STATUS".equals(method)) {
            return queryRuntimeState();
        }
        if ("com.multi.appspace.runtime.method.RUNTIME_STATE_RETRY".equals(method)) {
            return retryStartup();
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // The daemon is started in every process before the server-process check. onCreate returns
        // true even when bootstrap fails, so the provider stays reachable for status and retry
        // calls.
        Context context = getContext();
        LogHelper.info(TAG, "daemon start result=%s",
                DaemonService.startDaemonWithReason(context, "binder-provider-create"));
        if (!SpaceRuntime.get().isServerProcess()) {
            return true;
        }
        if (!bootstrapRuntimeState(context, false)) {
            return true;
        }
        startServices(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The data methods do nothing; the provider is used only through call.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
