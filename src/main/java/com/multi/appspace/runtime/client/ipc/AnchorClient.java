/*
 * Routes service binds through temporary anchor stub services in the host package, using the
 * runtime's activity manager service reached through RuntimeProviderUris. bindAnchored lazily
 * creates one shared instance and hands each request to a ServiceBindingPool, keyed by the caller
 * connection's binder. BindOperations gives the pool its callbacks: resolveTarget asks the manager
 * to prepare an anchor and checks the identity it returns, and bindTarget builds an
 * AnchorConnection that binds the slot's stub. That connection's confirm sends the ticket to the
 * bound anchor and reports ready or invalidated, and release hands the ticket back. If the manager
 * binder dies, every pool entry is closed; the static helpers decide which hooked bind calls and
 * intents belong to this path.
 */
package com.multi.appspace.runtime.client.ipc;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.ITempProcessAnchor;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.hook.gms.GmsCompat;
import com.multi.appspace.runtime.client.hook.secondary.ServiceConnectionDelegate;
import com.multi.appspace.runtime.client.ipc.TicketCapture.CaptureMode;
import com.multi.appspace.runtime.client.stub.TempProcessAnchor;
import com.multi.appspace.runtime.helper.utils.ActivityUtils;
import com.multi.appspace.runtime.os.OsUtils;
import com.multi.appspace.runtime.server.IActivityManager;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import profile.BuildFlavor;
import compat.BundleExtras;

/**
 * Holds one client-side link to the runtime manager, shared by every anchored bind in this
 * process.
 */
public final class AnchorClient {
    /**
     * Volatile so the double-checked locking in bindAnchored never hands out a reference to a
     * half-constructed instance.
     */
    private static volatile AnchorClient instance;

    /**
     * Pool of in-flight anchored binds, driven through BindOperations and timed with
     * SystemClock.elapsedRealtime, which keeps counting during deep sleep.
     */
    private final ServiceBindingPool<BindRequest> operations;
    private final TicketCapture<Bundle> snapshotStore = null;
    private final Map<Object, TicketCapture.CaptureMode> modeMap = null;
    private final Context context;
    private final IActivityManager activityManager;
    /**
     * This client's own token: it is sent to prepareTempProcessAnchor, and resolveTarget requires
     * the prepared caller token to be this exact binder.
     */
    private final IBinder token;
    private final IBinder.DeathRecipient deathRecipient;

    /**
     * Throws when the manager binder or the client token is missing. bindAnchored then returns 0
     * and leaves instance null, so the next call tries again.
     */
    private AnchorClient() throws Exception {
        context = SpaceRuntime.get().getContext();
        token = HClientImpl.get().getToken();
        activityManager = IActivityManager.Stub.asInterface(RuntimeProviderUris.getService("activity"));
        if (activityManager == null || token == null) {
            throw new IllegalStateException("No runtime owner");
        }
        operations = new ServiceBindingPool<>(new BindOperations(), SystemClock::elapsedRealtime, 32, 10_000L);
        // Closes every pool operation once the manager's process dies, since none of its tickets
        // can be confirmed or released after that.
        deathRecipient = operations::closeAll;
        try {
            // Flag 0 is the usual value for linkToDeath; this fails if the manager binder is
            // already dead.
            activityManager.asBinder().linkToDeath(deathRecipient, 0);
        } catch (Exception e) {
            // Closes the pool before rethrowing, so no half-built instance is published and
            // nothing is left open behind it.
            operations.closeAll();
            throw e;
        }
    }

    /**
     * Returns the pool's acquire result. Any exception, including construction failure or a null
     * connection reaching asBinder, is logged and turned into 0.
     */
    public static int bindAnchored(
            IBinder runtimeToken,
            IBinder callerToken,
            Intent targetIntent,
            String processLaunchToken,
            IServiceConnection connection,
            int slot,
            int userId
    ) {
        try {
            // Double-checked locking: the first read is unsynchronized, and the second read under
            // the class lock stops two threads from both building a client.
            AnchorClient holder = instance;
            if (holder == null) {
                synchronized (AnchorClient.class) {
                    holder = instance;
                    if (holder == null) {
                        holder = new AnchorClient();
                        instance = holder;
                    }
                }
            }
            // The caller connection's binder is the pool key, and the request carries a defensive
            // copy of the target intent.
            return holder.operations.acquire(
                    connection.asBinder(),
                    new BindRequest(runtimeToken, callerToken, targetIntent, processLaunchToken, connection, slot, userId));
        } catch (Exception e) {
            logFailure("client", e);
            return 0;
        }
    }

    /**
     * True only for an explicit component in the host package whose class is one of the anchor
     * stubs for slots 0 through 49. For example, a guest package's component gives false, and a
     * host component named like forSlot(3) gives true.
     */
    public static boolean isAnchorIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        ComponentName component = intent.getComponent();
        if (component == null || !SpaceRuntime.get().getHostPackageName().equals(component.getPackageName())) {
            return false;
        }
        // The bound of 50 matches the vpid limit checked in resolveTarget.
        for (int i = 0; i < 50; i++) {
            if (TempProcessAnchor.forSlot(i).getName().equals(component.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Boxed result with three states: null when no client has been built yet in this process,
     * otherwise what the pool's unbindKey returns for this connection's binder.
     */
    public static Boolean isConnectionKnown(IServiceConnection connection) {
        AnchorClient holder = instance;
        return holder == null ? null : holder.operations.unbindKey(connection.asBinder());
    }

    /**
     * Builds the anchor identity from a manager result Bundle; missing user id or vpid entries
     * read as -1.
     */
    private AnchorIdentity.ProcessIdentity parseAnchor(Bundle result) {
        return new AnchorIdentity.ProcessIdentity(
                BundleExtras.getBinder(result, "com.multi.appspace.runtime.extra.ANCHOR_RUNTIME_TOKEN"),
                BundleExtras.getBinder(result, "com.multi.appspace.runtime.extra.ANCHOR_CALLER_TOKEN"),
                BundleExtras.getBinder(result, "com.multi.appspace.runtime.extra.ANCHOR_TARGET_TOKEN"),
                result.getString("com.multi.appspace.runtime.extra.PROCESS_LAUNCH_TOKEN"),
                result.getInt("com.multi.appspace.runtime.extra.USER_ID", -1),
                result.getInt("com.multi.appspace.runtime.extra.VPID", -1));
    }

    /**
     * Logs only the exception's simple class name and never its message.
     */
    private static void logFailure(String phase, Exception error) {
        Log.w("TempProcessAnchor", "phase=" + phase + " error=" + error.getClass().getSimpleName());
    }

    private final class BindOperations implements ServiceBindingPool.BindingHost<BindRequest> {
        @Override
        public void logError(String phase, Exception error) {
            logFailure(phase, error);
        }

        @Override
        public ServiceBindingPool.BindingHandle bindTarget(
                ServiceBindingPool.BindTarget ticket,
                ServiceBindingPool.ConnectionListener listener) {
            TicketCapture.CaptureMode mode = CaptureMode.NONE;
            if (modeMap != null) {
                synchronized (modeMap) {
                    CaptureMode remembered = modeMap.remove(ticket.key);
                    if (remembered != null) {
                        mode = remembered;
                    }
                }
            }
            if (snapshotStore != null) {
                snapshotStore.setMode(ticket.key, mode);
            }
            // Only builds the handle; the system bind does not start until the pool calls bind()
            // on it.
            return new AnchorConnection(ticket, listener, mode);
        }

        @Override
        public ServiceBindingPool.Connection<BindRequest> createConnection(BindRequest request) {
            // One delegate per request wraps the caller's connection. The same object is passed to
            // the manager for both bind and unbind, and close removes the mapping only if it still
            // points to this delegate.
            ServiceConnectionDelegate delegate = ServiceConnectionDelegate.getDelegate(request.connection);
            return new ServiceBindingPool.Connection<BindRequest>() {
                @Override
                public boolean isConnected() throws Exception {
                    return activityManager.unbindService(delegate, request.userId);
                }

                @Override
                public void close() {
                    ServiceConnectionDelegate.removeDelegateIfSame(request.connection, delegate);
                }

                @Override
                public int bindTo(Object ticket, BindRequest current) throws Exception {
                    // The ticket is the ANCHOR_TICKET binder taken from the prepare result in
                    // resolveTarget. The values passed come from the request the pool provides
                    // now, not from the captured one.
                    return activityManager.bindServiceWithTempProcessAnchor(
                            (IBinder) ticket,
                            current.runtimeToken,
                            current.callerToken,
                            current.targetIntent,
                            current.processLaunch,
                            delegate,
                            current.slot,
                            current.userId);
                }
            };
        }

        @Override
        public ServiceBindingPool.BindTarget resolveTarget(BindRequest request) throws Exception {
            // Asks the manager to prepare an anchor for this intent, slot and user. A null result
            // or any status other than PREPARED is logged and returns null instead of throwing.
            Bundle result = activityManager.prepareTempProcessAnchor(token, request.targetIntent, request.slot, null, request.userId);
            if (result == null || !"PREPARED".equals(result.getString("com.multi.appspace.runtime.extra.ANCHOR_STATUS"))) {
                Log.w("TempProcessAnchor", "phase=PREPARE_REJECTED");
                return null;
            }
            AnchorIdentity.ProcessIdentity identity = parseAnchor(result);
            // Binders are compared by reference. The runtime token must be this manager's own
            // binder, the caller token must be this client's token, and the user must match: a
            // request for user 10 answered with user 0 throws. vpid must also stay below the 50
            // stub slots.
            if (identity.runtimeToken != activityManager.asBinder()
                    || identity.callerToken != token
                    || identity.userId != request.userId
                    || identity.vpid >= 50) {
                throw new IllegalStateException("Unexpected prepared identity");
            }
            // The deadline falls back to 0 when the result has no ANCHOR_DEADLINE.
            ServiceBindingPool.BindTarget ticketRequest = new ServiceBindingPool.BindTarget(
                    BundleExtras.getBinder(result, "com.multi.appspace.runtime.extra.ANCHOR_TICKET"),
                    identity,
                    result.getLong("com.multi.appspace.runtime.extra.ANCHOR_DEADLINE", 0L));
            if (modeMap != null && request.mode != CaptureMode.NONE) {
                synchronized (modeMap) {
                    modeMap.put(ticketRequest.key, request.mode);
                }
            }
            return ticketRequest;
        }

        @Override
        public void release(Object ticket) throws Exception {
            // Returns the ticket to the manager first, so a failure there throws before any local
            // bookkeeping.
            activityManager.releaseTempProcessAnchor((IBinder) ticket);
            if (snapshotStore != null && snapshotStore.release(ticket)) {
                Log.i("HamsAnchorGuestProbe", "clientProbe=H5_STALE_GENERATION_RETIRED");
            }
        }
    }

    private static final class BindRequest {
        final IBinder runtimeToken;
        final IBinder callerToken;
        final Intent targetIntent;
        final CaptureMode mode;
        final String processLaunch;
        final IServiceConnection connection;
        final int slot;
        final int userId;

        /**
         * The token argument is stored as processLaunch, not as a binder token.
         */
        BindRequest(IBinder runtimeToken, IBinder callerToken, Intent targetIntent, String token,
                    IServiceConnection connection, int slot, int userId) {
            this.runtimeToken = runtimeToken;
            this.callerToken = callerToken;
            // Copies the intent so later changes by the caller cannot alter a bind the pool is
            // still handling.
            this.targetIntent = new Intent(targetIntent);
            this.mode = defaultMode(this.targetIntent);
            this.processLaunch = token;
            this.connection = connection;
            this.slot = slot;
            this.userId = userId;
        }

        private static CaptureMode defaultMode(Intent intent) {
            return CaptureMode.NONE;
        }
    }

    /**
     * Serves as the pool's handle and as the ServiceConnection given to Context.bindService for
     * the slot's stub component.
     */
    private final class AnchorConnection implements ServiceBindingPool.BindingHandle, ServiceConnection {
        private final ServiceBindingPool.BindTarget ticketRequest;
        private final ServiceBindingPool.ConnectionListener callbacks;
        private final CaptureMode replayMode;
        private final ComponentName componentName;
        /**
         * Set once by onServiceConnected and read by confirm; volatile makes the written binder
         * visible to the thread that runs confirm.
         */
        private volatile IBinder endpoint;

        AnchorConnection(ServiceBindingPool.BindTarget ticketRequest, ServiceBindingPool.ConnectionListener callbacks, CaptureMode replayMode) {
            this.ticketRequest = ticketRequest;
            this.callbacks = callbacks;
            this.replayMode = replayMode;
            // The stub component is picked by the slot number carried in the prepared target's
            // listener.
            componentName = new ComponentName(context, TempProcessAnchor.forSlot(ticketRequest.listener.processId));
        }

        /**
         * Builds a receiver that only logs the anchor's status, its reason, and whether the
         * returned ticket is the same binder as oldTicket; it never changes pool state.
         */
        private ResultReceiver replayReceiver(String probePath, IBinder oldTicket) {
            return new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int code, Bundle result) {
                    String status = result != null ? result.getString("com.multi.appspace.runtime.extra.ANCHOR_STATUS") : null;
                    String reason = result != null ? result.getString("com.multi.appspace.runtime.extra.ANCHOR_REASON") : null;
                    boolean ticketMatches = result != null
                            && BundleExtras.getBinder(result, "com.multi.appspace.runtime.extra.ANCHOR_TICKET") == oldTicket;
                    Log.i("HamsAnchorGuestProbe",
                            "clientProbe=H5_REPLAY_RESULT check=" + probePath
                                    + " status=" + status
                                    + " reason=" + reason
                                    + " ticketMatches=" + ticketMatches);
                }
            };
        }

        @Override
        public boolean bind() {
            // A random action makes every Intent different under Intent.filterEquals, so the
            // system creates a separate binding instead of reusing one for the same stub
            // component.
            Intent intent = new Intent()
                    .setComponent(componentName)
                    .setAction("com.multi.appspace.runtime.anchor." + UUID.randomUUID());
            // The return value only says whether the system accepted the request. The endpoint
            // arrives later through onServiceConnected, or never, in which case one of the failure
            // callbacks fires.
            boolean accepted = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            Log.i("TempProcessAnchor", "phase=BIND_RETURN accepted=" + accepted
                    + " slot=" + ticketRequest.listener.processId);
            return accepted;
        }

        @Override
        public void confirm() throws Exception {
            // confirm needs onServiceConnected to have run first; without an endpoint it throws
            // instead of calling a null binder.
            IBinder carrier = endpoint;
            if (carrier == null) {
                throw new IllegalStateException("No carrier endpoint");
            }
            ITempProcessAnchor anchor = ITempProcessAnchor.Stub.asInterface(carrier);
            TicketCapture.CapturedTicket oldGeneration = null;
            if (replayMode == CaptureMode.REPLAY && snapshotStore != null) {
                oldGeneration = snapshotStore.takeReplay(ticketRequest.key);
                if (oldGeneration != null && oldGeneration.ticket instanceof IBinder) {
                    Bundle oldResult = (Bundle) oldGeneration.payload;
                    Log.i("HamsAnchorGuestProbe",
                            "clientProbe=H5_REPLAY_SUBMITTED oldLaunch="
                                    + oldResult.getString("com.multi.appspace.runtime.extra.PROCESS_LAUNCH_TOKEN")
                                    + " newLaunch=" + ticketRequest.listener.targetLaunchToken
                                    + " slot=" + ticketRequest.listener.processId);
                    anchor.confirmSnapshotForGuestProbe(
                            (IBinder) ticketRequest.key,
                            new Bundle(oldResult),
                            replayReceiver("CURRENT_TICKET_OLD_IDENTITY", (IBinder) ticketRequest.key));
                } else {
                    Log.w("HamsAnchorGuestProbe", "clientProbe=H5_REPLAY_SKIPPED reason=no_stale_generation");
                }
            }
            // The anchor reports back through a ResultReceiver, so readiness or invalidation
            // reaches the pool asynchronously, not through this method's return.
            anchor.confirm((IBinder) ticketRequest.key, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int code, Bundle result) {
                    try {
                        // The result is rejected if any check fails: the ticket is not the same
                        // binder as the key, the status is not READY, there is no process-instance
                        // binder, or the PID is not positive. For example, a READY result with PID
                        // 0 still invalidates.
                        if (result == null
                                || BundleExtras.getBinder(result, "com.multi.appspace.runtime.extra.ANCHOR_TICKET") != ticketRequest.key
                                || !"READY".equals(
                                result.getString("com.multi.appspace.runtime.extra.ANCHOR_STATUS"))
                                || BundleExtras.getBinder(result, "com.multi.appspace.runtime.extra.ANCHOR_PROCESS_INSTANCE") == null
                                || result.getInt("com.multi.appspace.runtime.extra.PID", 0) <= 0) {
                            callbacks.onInvalidated();
                            return;
                        }
                        if (replayMode == CaptureMode.CAPTURE
                                && snapshotStore != null
                                && snapshotStore.capture(ticketRequest.key, new Bundle(result))) {
                            Log.i("HamsAnchorGuestProbe",
                                    "clientProbe=H5_GENERATION_CAPTURED launch="
                                            + ticketRequest.listener.targetLaunchToken
                                            + " slot="
                                            + ticketRequest.listener.processId);
                        }
                        callbacks.onReady(parseAnchor(result));
                    } catch (RuntimeException ignored) {
                        callbacks.onInvalidated();
                    }
                }
            });
            if (oldGeneration != null && oldGeneration.ticket instanceof IBinder) {
                anchor.confirmSnapshotForGuestProbe(
                        (IBinder) oldGeneration.ticket,
                        new Bundle((Bundle) oldGeneration.payload),
                        replayReceiver("OLD_TICKET_OLD_IDENTITY", (IBinder) oldGeneration.ticket));
            }
        }

        @Override
        public void unbind() {
            // Unbinds using this same object, the one registered in bind().
            context.unbindService(this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder receivedEndpoint) {
            // Accepts only the first non-null endpoint for the expected stub. endpoint is never
            // cleared, so a reconnect after a disconnect, a wrong component, or a null binder all
            // invalidate.
            if (componentName.equals(name) && receivedEndpoint != null && endpoint == null) {
                endpoint = receivedEndpoint;
                Log.i("TempProcessAnchor", "phase=SYSTEM_CONNECTED slot=" + ticketRequest.listener.processId);
                callbacks.onBound();
                return;
            }
            callbacks.onInvalidated();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the connection, a dead binding, and a null binding each report invalidation
            // and do not try to recover here.
            callbacks.onInvalidated();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            callbacks.onInvalidated();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            callbacks.onInvalidated();
        }
    }

    /**
     * Decides whether a hooked bind call should go through the anchor path. It is false when there
     * is no service info or the build flavor is disabled.
     */
    public static boolean shouldBridgeBind(
            ServiceInfo service,
            long nowMillis,
            Method method,
            Object[] args,
            int userId
    ) {
        if (service == null || BuildFlavor.isDisabled()) {
            return false;
        }
        String methodName = method.getName();
        String processLaunch = null;
        // Plain bindService leaves processLaunch null. bindServiceInstance and bindIsolatedService
        // must have at least 9 parameters, with String at indices 6 and 7; any other method name
        // gives false.
        if (!"bindService".equals(methodName)) {
            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean bindServiceInstance = "bindServiceInstance".equals(methodName);
            if ((!bindServiceInstance && !"bindIsolatedService".equals(methodName))
                    || parameterTypes.length < 9
                    || parameterTypes[6] != String.class
                    || parameterTypes[7] != String.class) {
                return false;
            }
            // The argument at index 6 must be null or a String. For example, bindIsolatedService
            // called with "p1" there gives processLaunch "p1", while a non-String value gives
            // false.
            Object rawFilter = args[6];
            if (rawFilter != null && !(rawFilter instanceof String)) {
                return false;
            }
            processLaunch = (String) rawFilter;
        }

        // The final decision comes from PackageAllowlist, using the caller's current package,
        // process name, own user id, the target service's package, resolved component, flags and
        // user, plus the time and launch value worked out above.
        return PackageAllowlist.isEligibleWithAnchorOption(
                true,
                GmsCompat.isMicrogMode(),
                false,
                HClientImpl.get().getCurrentPackage(),
                ClientErrorHandler.getProcessName(),
                OsUtils.myUserId(),
                service.packageName,
                ActivityUtils.resolve(service),
                userId,
                service.flags,
                nowMillis,
                processLaunch);
    }
}
