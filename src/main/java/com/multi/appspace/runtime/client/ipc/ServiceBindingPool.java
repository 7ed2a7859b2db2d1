/*
 * Pools service bindings on behalf of callers. Each acquire(key, owner) joins a per-key group and
 * creates a request whose deadline is now plus timeoutMillis. All binding work runs on a single
 * daemon executor thread; runOnWorker blocks the caller until that thread finishes the task. At
 * most one BindingEntry is current at a time. It resolves a target through the host, binds it
 * through a BindingHandle, and tracks progress in a ConnectionSession. Requests wait in that
 * session until it reports READY, and are then passed to the group's Connection.bindTo. The lock
 * guards groups, request lists, closed and activeRequests, while bindings, current and entry state
 * are changed only on the worker thread.
 */
package com.multi.appspace.runtime.client.ipc;

import com.multi.appspace.runtime.client.ipc.ConnectionSession.Budget;
import com.multi.appspace.runtime.client.ipc.ConnectionSession.CloseReason;
import com.multi.appspace.runtime.client.ipc.ConnectionSession.ConnectionState;
import com.multi.appspace.runtime.client.ipc.ConnectionSession.PendingEntry;
import com.multi.appspace.runtime.client.ipc.ConnectionSession.ProcessIdentity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class ServiceBindingPool<P> {
    private final Object lock = new Object();
    /**
     * IdentityHashMap compares keys by reference, so two equal but distinct key objects get
     * separate groups.
     */
    private final Map<Object, KeyGroup> groups = new IdentityHashMap<>();
    /**
     * Holds at most one entry per target key, since bindRequest refuses to create a second entry
     * while a key is still present.
     */
    private final Map<Object, BindingEntry> bindings = new IdentityHashMap<>();
    private final long timeoutMillis;
    private final Budget tracker;
    /**
     * Single worker thread, so tasks run one at a time in submission order. Cancelled timeout
     * tasks are dropped from the queue instead of waiting there.
     */
    private final ScheduledThreadPoolExecutor executor;
    private final BindingHost<P> host;
    private final LongSupplier clock;
    /**
     * Cap on activeRequests; once it is reached, acquire returns 0 without touching the worker.
     */
    private final int maxRequests;
    private boolean closed;
    /**
     * Counts requests not yet removed; removeRequest decrements it once per request.
     */
    private int activeRequests;
    /**
     * The entry that new requests join; cleanupBinding clears it once that entry's session is
     * closed.
     */
    private BindingEntry current;
    /**
     * Set by the thread factory and volatile, so runOnWorker on any thread sees which thread is
     * the worker.
     */
    private volatile Thread anchorThread;

    ServiceBindingPool(BindingHost<P> host, LongSupplier clock, int maxRequests, long timeoutMillis) {
        this.host = host;
        this.clock = clock;
        this.maxRequests = maxRequests;
        this.timeoutMillis = timeoutMillis;
        tracker = new Budget(maxRequests);
        executor = new ScheduledThreadPoolExecutor(1, r -> newAnchorThread(r));
        executor.setRemoveOnCancelPolicy(true);
    }

    /**
     * Returns 0 when the pool is closed or full, 1 when the request was queued, or the result of
     * bindTo when the connection was already READY. For example, with maxRequests 2 and two
     * requests still active, a third call returns 0 at once.
     */
    int acquire(Object key, P owner) {
        BindRequest request;
        synchronized (lock) {
            if (closed || activeRequests >= maxRequests) {
                return 0;
            }
            KeyGroup group = groups.get(key);
            if (group == null) {
                // The group's Connection is created from the first owner; later owners under the
                // same key share it.
                groups.put(key, group = new KeyGroup(owner));
            }
            request = new BindRequest(group, owner);
            group.requests.add(request);
            activeRequests++;
        }
        // Runs outside the lock because worker code takes the lock itself; waiting while holding
        // it would deadlock.
        return (Integer) runOnWorker(() -> runBind(request));
    }

    /**
     * Returns null for an unknown key. Otherwise it returns false when the group had bound but its
     * connection reports not connected, when that check throws, or when the worker task fails, and
     * true in every other case.
     */
    Boolean unbindKey(Object key) {
        KeyGroup group;
        synchronized (lock) {
            group = groups.remove(key);
            if (group == null) {
                return null;
            }
            group.invalidated = true;
            group.connection.close();
            // Iterates over a copy because removeRequest deletes from group.requests.
            for (BindRequest request : new ArrayList<>(group.requests)) {
                removeRequest(request);
            }
        }
        return (Integer) runOnWorker(() -> unbindGroup(group)) != 0;
    }

    /**
     * The order matters: closeAll posts the invalidation, awaitIdle waits until it has run on the
     * FIFO worker, and only then is the executor stopped.
     */
    void shutdown() {
        closeAll();
        awaitIdle();
        executor.shutdownNow();
    }

    /**
     * Idempotent through closed; once closed, acquire and isRequestValid reject every request.
     */
    void closeAll() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            for (KeyGroup group : groups.values()) {
                group.invalidated = true;
                group.connection.close();
                for (BindRequest request : new ArrayList<>(group.requests)) {
                    removeRequest(request);
                }
            }
        }
        // Posted rather than run here because bindings is changed only on the worker thread.
        post(() -> invalidateAll());
    }

    /**
     * Because the worker is a single FIFO thread, this returns only after every task queued before
     * it has finished.
     */
    void awaitIdle() {
        runOnWorker(() -> noopTask());
    }

    private static Integer noopTask() throws Exception {
        return 0;
    }

    private Integer runBind(BindRequest request) throws Exception {
        return bindRequest(request);
    }

    private int bindRequest(BindRequest request) {
        if (!isRequestValid(request)) {
            cancelRequest(request);
            return 0;
        }
        // checkDeadline may close a session whose deadline has passed; a closed current entry is
        // cleaned up and a fresh one is built below.
        BindingEntry entry = current;
        try {
            if (entry != null) {
                entry.requests.checkDeadline(clock.getAsLong());
                if (entry.requests.getState() == ConnectionState.CLOSED) {
                    cleanupBinding(entry);
                    entry = null;
                }
            }
            if (entry == null) {
                BindTarget target = host.resolveTarget(request.owner);
                if (target == null) {
                    cancelRequest(request);
                    return 0;
                }
                // A key still present belongs to an entry that has not been released yet, so this
                // request fails instead of binding the target twice.
                if (bindings.containsKey(target.key)) {
                    cancelRequest(request);
                    return 0;
                }
                BindingEntry newEntry = new BindingEntry(target, request.deadline);
                entry = newEntry;
                bindings.put(target.key, newEntry);
                current = newEntry;
                // Checked again because resolving the target may take time; the just-registered
                // entry is closed as CALLER_FINISHED.
                if (!isRequestValid(request)) {
                    unbindWith(entry, CloseReason.CALLER_FINISHED);
                    cancelRequest(request);
                    return 0;
                }
                // Callbacks may arrive on any thread; each one posts to the worker, so session
                // state is changed only there.
                entry.connection = host.bindTarget(target, new ConnectionListener() {
                    @Override
                    public void onBound() {
                        post(() -> bindConfirmed(newEntry));
                    }

                    @Override
                    public void onReady(ProcessIdentity identity) {
                        post(() -> identityReady(newEntry, identity));
                    }

                    @Override
                    public void onInvalidated() {
                        post(() -> targetInvalidated(newEntry));
                    }

                    private void bindConfirmed(ServiceBindingPool<P>.BindingEntry e) {
                        confirmBinding(e);
                    }

                    private void identityReady(ServiceBindingPool<P>.BindingEntry e, ProcessIdentity identity) {
                        e.requests.verifyIdentity(identity, clock.getAsLong());
                        drainRequests(e);
                    }

                    private void targetInvalidated(ServiceBindingPool<P>.BindingEntry e) {
                        unbindWith(e, CloseReason.TARGET_INVALIDATED);
                    }
                });
                if (!entry.requests.beginBind(clock.getAsLong())) {
                    cleanupBinding(entry);
                    cancelRequest(request);
                    return 0;
                }
                // submitted stays false only when bind() throws. In that case the finally records
                // a failed bind before the catch below closes the entry.
                boolean submitted = false;
                try {
                    boolean success = entry.connection.bind();
                    submitted = true;
                    entry.requests.finishBindDetailed(success, true, clock.getAsLong());
                } finally {
                    if (!submitted) {
                        entry.requests.finishBindDetailed(false, true, clock.getAsLong());
                    }
                }
                if (entry.requests.getState() == ConnectionState.CLOSED || isClosed()) {
                    unbindWith(entry, isClosed() ? CloseReason.RUNTIME_INVALIDATED : CloseReason.BIND_REJECTED);
                    cancelRequest(request);
                    return 0;
                }
                // Both values are treated as absolute clock times. For example, with
                // target.timeout 5000, deadline 3000 and now 1000, the timer fires after 2000 ms;
                // a limit already in the past gives a delay of 0.
                long limit = Math.min(entry.target.timeout, request.deadline);
                long delay = Math.max(0, limit - clock.getAsLong());
                entry.timeoutTask = executor.schedule(() -> onScheduledTimeout(newEntry), delay, TimeUnit.MILLISECONDS);
            }
            if (!isRequestValid(request)) {
                cancelRequest(request);
                return 0;
            }
            // Recorded under the lock so that cleanupBinding, which scans under the lock, can find
            // and drop this request.
            synchronized (lock) {
                request.binding = entry;
            }
            if (entry.requests.getState() == ConnectionState.READY) {
                return bindReadyConnection(entry, request);
            }
            // If enqueuing is refused, the request is cancelled, and if that refusal closed the
            // session, the entry is cleaned up too.
            if (!entry.requests.enqueue(request.group, request, request.deadline, clock.getAsLong())) {
                cancelRequest(request);
                if (entry.requests.getState() == ConnectionState.CLOSED) {
                    cleanupBinding(entry);
                }
                return 0;
            }
            return 1;
        } catch (Exception e) {
            host.logError("prepare_or_bind", e);
            if (entry != null) {
                unbindWith(entry, CloseReason.BIND_REJECTED);
            }
            cancelRequest(request);
            return 0;
        }
    }

    /**
     * checkDeadline may close the session; drainRequests then either cleans up or serves any
     * requests that are ready.
     */
    private void onScheduledTimeout(BindingEntry entry) {
        entry.requests.checkDeadline(clock.getAsLong());
        drainRequests(entry);
    }

    private void invalidateAll() {
        // Iterates over a copy because cleanupBinding may remove entries from bindings.
        for (BindingEntry entry : new ArrayList<>(bindings.values())) {
            unbindWith(entry, CloseReason.RUNTIME_INVALIDATED);
        }
    }

    private Integer unbindGroup(KeyGroup group) throws Exception {
        // Drops the group's queued entries from every session, so no later drain binds them.
        for (BindingEntry entry : bindings.values()) {
            entry.requests.removeEntries(group);
        }
        try {
            boolean connected = group.connection.isConnected();
            return group.bound && !connected ? 0 : 1;
        } catch (Exception e) {
            host.logError("business_unbind", e);
            return 0;
        }
    }

    private Thread newAnchorThread(Runnable r) {
        Thread thread = new Thread(r, "nte-gms-anchor");
        // A daemon thread does not keep the JVM alive; the thread is also recorded so runOnWorker
        // can spot calls made on it.
        thread.setDaemon(true);
        return anchorThread = thread;
    }

    // Runs the task on the anchor thread: inline when already there, otherwise waits for it.
    private int runOnWorker(Callable<Integer> task) {
        // Running inline is required here: waiting on a future from the only worker thread would
        // never complete.
        if (Thread.currentThread() == anchorThread) {
            try {
                return task.call();
            } catch (Exception e) {
                host.logError("worker", e);
                return 0;
            }
        }
        Future<Integer> future;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            host.logError("worker", e);
            return 0;
        }
        boolean interrupted = false;
        try {
            // Interrupts do not cut the wait short; the interrupt flag is restored once a result
            // or failure arrives.
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (ExecutionException e) {
                    host.logError("worker", e);
                    return 0;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void post(Runnable r) {
        executor.execute(r);
    }

    private boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    private boolean isRequestValid(BindRequest request) {
        synchronized (lock) {
            // The deadline check is strict, so a request expires once the clock equals its
            // deadline.
            return !closed && !request.removed && !request.group.invalidated && clock.getAsLong() < request.deadline;
        }
    }

    private void cancelRequest(BindRequest request) {
        synchronized (lock) {
            removeRequest(request);
        }
    }

    /**
     * The caller must hold lock. The removed flag makes this idempotent, so activeRequests drops
     * once per request.
     */
    private void removeRequest(BindRequest request) {
        if (request.removed) {
            return;
        }
        request.removed = true;
        request.group.requests.remove(request);
        activeRequests -= 1;
    }

    /**
     * Acts only on a closed session. It clears current, cancels the timer, drops requests tied to
     * this entry, and unbinds at most once when requestClose allows it. Finally it releases the
     * target key when the session is finished.
     */
    private void cleanupBinding(BindingEntry entry) {
        if (entry.requests.getState() != ConnectionState.CLOSED) {
            return;
        }
        if (current == entry) {
            current = null;
        }
        if (entry.timeoutTask != null) {
            entry.timeoutTask.cancel(false);
        }
        synchronized (lock) {
            for (KeyGroup group : groups.values()) {
                for (BindRequest request : new ArrayList<>(group.requests)) {
                    if (request.binding == entry) {
                        removeRequest(request);
                    }
                }
            }
        }
        if (!entry.physicallyUnbound && entry.requests.requestClose()) {
            entry.physicallyUnbound = true;
            boolean success = false;
            try {
                if (entry.connection != null) {
                    entry.connection.unbind();
                }
                success = true;
            } catch (Exception e) {
                host.logError("physical_unbind", e);
            } finally {
                entry.requests.reopen(success);
            }
        }
        // Only the entry registered under the key releases it. remove runs after release returns,
        // so a release that throws keeps the key registered.
        if (entry.requests.isFinished() && bindings.get(entry.target.key) == entry) {
            try {
                host.release(entry.target.key);
                bindings.remove(entry.target.key);
            } catch (Exception e) {
                host.logError("release", e);
            }
        }
    }

    private void unbindWith(BindingEntry entry, CloseReason reason) {
        entry.requests.close(reason);
        cleanupBinding(entry);
    }

    /**
     * The confirm call is made at most once per entry through the confirmed flag; a failure closes
     * the entry as IDENTITY_MISMATCH.
     */
    private void confirmBinding(BindingEntry entry) {
        entry.requests.markClientReady(clock.getAsLong());
        if (entry.requests.getState() == ConnectionState.CLOSED) {
            cleanupBinding(entry);
            return;
        }
        if (entry.confirmed) {
            return;
        }
        entry.confirmed = true;
        try {
            entry.connection.confirm();
        } catch (Exception e) {
            host.logError("confirm", e);
            unbindWith(entry, CloseReason.IDENTITY_MISMATCH);
        }
    }

    private int bindReadyConnection(BindingEntry entry, BindRequest request) {
        synchronized (lock) {
            // Everything is rechecked under the lock, since the state may have changed while the
            // request was queued. The request is removed on both paths, which counts it out of
            // activeRequests.
            if (closed || request.removed || request.group.invalidated || clock.getAsLong() >= request.deadline || entry.requests.getState() != ConnectionState.READY) {
                removeRequest(request);
                return 0;
            }
            request.group.bound = true;
            removeRequest(request);
        }
        try {
            // Called outside the lock; its result becomes the acquire result for a request served
            // directly, and a drained request's result is discarded.
            return request.group.connection.bindTo(entry.target.key, request.owner);
        } catch (Exception e) {
            host.logError("business_bind", e);
            return 0;
        }
    }

    /**
     * A closed pool closes the session first. Once the session is READY the timer is cancelled and
     * queued requests are served. Afterwards every expired request in any group is dropped.
     */
    private void drainRequests(BindingEntry entry) {
        if (isClosed()) {
            entry.requests.close(CloseReason.RUNTIME_INVALIDATED);
        }
        if (entry.requests.getState() == ConnectionState.CLOSED) {
            cleanupBinding(entry);
            return;
        }
        if (entry.requests.getState() == ConnectionState.READY && entry.timeoutTask != null) {
            entry.timeoutTask.cancel(false);
        }
        PendingEntry<BindRequest> request;
        while ((request = entry.requests.poll(clock.getAsLong())) != null) {
            bindReadyConnection(entry, request.payload);
        }
        synchronized (lock) {
            for (KeyGroup group : groups.values()) {
                for (BindRequest pending : new ArrayList<>(group.requests)) {
                    if (clock.getAsLong() >= pending.deadline) {
                        removeRequest(pending);
                    }
                }
            }
        }
    }

    private final class BindingEntry {
        final BindTarget target;
        final ConnectionSession<BindRequest> requests;
        BindingHandle connection;
        ScheduledFuture<?> timeoutTask;
        boolean confirmed;
        boolean physicallyUnbound;

        /**
         * The session's deadline is the earlier of the target timeout and the first request's
         * deadline.
         */
        BindingEntry(BindTarget target, long requestDeadline) {
            this.target = target;
            requests = new ConnectionSession<>(target.listener, tracker, Math.min(target.timeout, requestDeadline));
        }
    }

    /**
     * Notifications about the host's binding; the pool's implementation reposts each one onto the
     * worker.
     */
    interface ConnectionListener {
        void onBound();

        void onReady(ProcessIdentity identity);

        void onInvalidated();
    }

    interface BindingHost<P> {
        /**
         * A null target makes bindRequest fail the request with 0.
         */
        BindTarget resolveTarget(P entry) throws Exception;

        BindingHandle bindTarget(BindTarget target, ConnectionListener listener) throws Exception;

        void release(Object entry) throws Exception;

        Connection<P> createConnection(P entry);

        void logError(String str, Exception e);
    }

    interface Connection<P> {
        boolean isConnected() throws Exception;

        /**
         * Per-key binding whose int result is returned to acquire when the connection was already
         * READY.
         */
        int bindTo(Object key, P owner) throws Exception;

        void close();
    }

    interface BindingHandle {
        /**
         * A false return is recorded in the session as a failed bind.
         */
        boolean bind() throws Exception;

        void unbind() throws Exception;

        void confirm() throws Exception;
    }

    static final class BindTarget {
        final Object key;
        final ProcessIdentity listener;
        final long timeout;

        /**
         * key and listener must be non-null; timeout is compared against clock values as an
         * absolute time.
         */
        BindTarget(Object key, ProcessIdentity listener, long timeout) {
            this.key = Objects.requireNonNull(key);
            this.listener = Objects.requireNonNull(listener);
            this.timeout = timeout;
        }
    }

    /**
     * invalidated is set by unbindKey or closeAll; bound is set once any request of the group
     * reaches bindTo.
     */
    private final class KeyGroup {
        final Connection<P> connection;
        final List<BindRequest> requests = new ArrayList<>();
        boolean invalidated;
        boolean bound;

        KeyGroup(P owner) {
            connection = host.createConnection(owner);
        }
    }

    private final class BindRequest {
        final KeyGroup group;
        final P owner;
        final long deadline;
        BindingEntry binding;
        boolean removed;

        /**
         * The deadline is fixed at creation; for example, with clock 1000 and timeoutMillis 500,
         * the request is valid until the clock reaches 1500.
         */
        BindRequest(KeyGroup group, P owner) {
            this.group = group;
            this.owner = owner;
            deadline = clock.getAsLong() + timeoutMillis;
        }
    }
}
