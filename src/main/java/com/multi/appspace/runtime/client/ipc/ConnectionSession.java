/*
 * Tracks one connection attempt to a target process, together with a bounded queue of payloads
 * waiting for it. A session starts in CONNECTING and becomes READY only after beginBind, a
 * finishBind that sets bindAccepted, markClientReady, and a verifyIdentity whose candidate equals
 * the expected ProcessIdentity. It becomes CLOSED on bind rejection, identity mismatch, deadline
 * expiry or an explicit close. Payloads may be queued while the session is open, but poll hands
 * them out only in READY. Each queued entry holds one slot of a Budget that can be shared with
 * other sessions, and poll, expiry, removeEntries and close each return the slots they free. Time
 * comes from the caller's now argument, and the ready deadline is applied by the calls that take
 * it.
 */
package com.multi.appspace.runtime.client.ipc;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Objects;

/**
 * Tracks a connection to a target process. It becomes READY once the bind is
 * accepted, the client is ready and its identity matches; payloads queued
 * before that are handed out only while READY.
 */
public final class ConnectionSession<T> {
    /**
     * CLOSED is terminal: close returns early once it is set, and nothing in this class moves the
     * state back.
     */
    public enum ConnectionState { CONNECTING, READY, CLOSED }

    public enum CloseReason {
        BIND_REJECTED,
        IDENTITY_MISMATCH,
        READY_TIMEOUT,
        TARGET_INVALIDATED,
        RUNTIME_INVALIDATED,
        CALLER_FINISHED
    }

    /**
     * Equality compares the three token objects by reference and the launch token, pid and uid by
     * value, so distinct token objects never match even if they look alike.
     */
    public static class ProcessIdentity {
        public final Object runtimeToken;
        public final Object callerToken;
        public final Object targetToken;
        public final String targetLaunchToken;
        public final int processId;
        public final int userId;

        public ProcessIdentity(Object runtimeToken, Object callerToken,
                               Object targetToken, String targetLaunchToken, int pid, int uid) {
            this.runtimeToken = Objects.requireNonNull(runtimeToken, "runtimeToken");
            this.callerToken = Objects.requireNonNull(callerToken, "callerToken");
            this.targetToken = Objects.requireNonNull(targetToken, "targetToken");
            this.targetLaunchToken = Objects.requireNonNull(targetLaunchToken, "targetLaunchToken");
            // An empty launch token, or a negative pid or uid, is rejected; e.g. pid -1 throws
            // IllegalArgumentException.
            if (targetLaunchToken.isEmpty() || pid < 0 || uid < 0) {
                throw new IllegalArgumentException("Incomplete process identity");
            }
            this.processId = pid;
            this.userId = uid;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ProcessIdentity)) return false;
            ProcessIdentity o = (ProcessIdentity) other;
            return runtimeToken == o.runtimeToken && callerToken == o.callerToken
                    && targetToken == o.targetToken && processId == o.processId
                    && userId == o.userId && targetLaunchToken.equals(o.targetLaunchToken);
        }

        @Override
        public int hashCode() {
            // Uses identityHashCode for the tokens to stay consistent with the reference
            // comparison in equals.
            int result = System.identityHashCode(runtimeToken);
            result = 31 * result + System.identityHashCode(callerToken);
            result = 31 * result + System.identityHashCode(targetToken);
            result = 31 * result + targetLaunchToken.hashCode();
            result = 31 * result + processId;
            result = 31 * result + userId;
            return result;
        }
    }

    /**
     * A queued payload, tagged with the token it belongs to and an absolute expiry time in the
     * same units as now.
     */
    public static final class PendingEntry<T> {
        public final Object connectionToken;
        public final T payload;
        public final long expiresAt;

        private PendingEntry(Object connectionToken, T payload, long expiresAt) {
            this.connectionToken = connectionToken;
            this.payload = payload;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Counts pending entries against a fixed positive limit.
     */
    public static final class Budget {
        private final int limit;
        private int pendingCount;

        public Budget(int limit) {
            if (limit <= 0) throw new IllegalArgumentException("limit must be positive");
            this.limit = limit;
        }

        /**
         * Takes one slot if any remain; e.g. with limit 2 and two entries queued, a third
         * tryAcquire returns false and enqueue refuses the payload.
         */
        private boolean tryAcquire() {
            synchronized (this) {
                if (pendingCount < limit) { pendingCount++; return true; }
                return false;
            }
        }

        private synchronized void release() {
            // Throws instead of going below zero when a release has no matching acquire.
            if (pendingCount <= 0) throw new IllegalStateException("Pending budget underflow");
            pendingCount--;
        }

        public synchronized int getPendingCount() { return pendingCount; }
    }

    private final ProcessIdentity identity;
    private final Budget budget;
    private final ArrayDeque<PendingEntry<T>> pending = new ArrayDeque<PendingEntry<T>>();
    private ConnectionState state = ConnectionState.CONNECTING;
    private CloseReason closeReason;
    /**
     * Absolute time by which the session must leave CONNECTING; after that, checkDeadline closes
     * it with READY_TIMEOUT.
     */
    private final long deadline;
    /**
     * Stays true after the first beginBind, so each session binds at most once; bindInFlight is
     * cleared by finishBindDetailed.
     */
    private boolean bindRequested;
    private boolean bindInFlight;
    private boolean bindAccepted;
    private boolean clientReady;
    private boolean identityConfirmed;
    private boolean closeRequested;
    // Set by reopen(true): lets a session with an accepted bind count as
    // finished and refuses further close requests.
    private boolean deferredClose;

    public ConnectionSession(ProcessIdentity identity, Budget budget, long readyDeadline) {
        this.identity = Objects.requireNonNull(identity, "identity");
        this.budget = Objects.requireNonNull(budget, "budget");
        if (readyDeadline < 0L) throw new IllegalArgumentException("negative deadline");
        this.deadline = readyDeadline;
    }

    /**
     * Removes entries whose expiresAt is at or before now and frees their slots; callers already
     * hold the session lock.
     */
    private void expireEntries(long now) {
        Iterator<PendingEntry<T>> i = pending.iterator();
        while (i.hasNext()) {
            PendingEntry<T> entry = i.next();
            if (now >= entry.expiresAt) {
                i.remove();
                budget.release();
            }
        }
    }

    /**
     * Called after each flag change, so the three conditions may arrive in any order; only a
     * CONNECTING session can become READY.
     */
    private void advanceState() {
        if (state == ConnectionState.CONNECTING && bindAccepted && clientReady && identityConfirmed) {
            state = ConnectionState.READY;
        }
    }

    /**
     * The deadline is checked first, so a call at or after the deadline closes the session and
     * returns false.
     */
    public synchronized boolean beginBind(long now) {
        checkDeadline(now);
        if (state != ConnectionState.CONNECTING || bindRequested) return false;
        bindRequested = true;
        bindInFlight = true;
        return true;
    }

    /**
     * Grants the request once, and only when the session is already CLOSED with no bind in flight,
     * an accepted bind and no earlier reopen(true); reopen clears the request again.
     */
    public synchronized boolean requestClose() {
        if (state != ConnectionState.CLOSED || bindInFlight || !bindAccepted
                || deferredClose || closeRequested) return false;
        closeRequested = true;
        return true;
    }

    public synchronized void finishBind(boolean accepted, long now) {
        finishBindDetailed(accepted, accepted, now);
    }

    /**
     * Ignored unless a bind is in flight. The bind counts as accepted if either flag is true, but
     * only accepted=false closes with BIND_REJECTED; e.g. accepted=false with
     * userSwitchPending=true sets bindAccepted and still closes the session.
     */
    public synchronized void finishBindDetailed(boolean accepted, boolean userSwitchPending, long now) {
        if (!bindInFlight) return;
        bindInFlight = false;
        this.bindAccepted = accepted || userSwitchPending;
        checkDeadline(now);
        if (!accepted) close(CloseReason.BIND_REJECTED);
        advanceState();
    }

    /**
     * Removes every entry whose connection token is the same object, freeing one slot each, in any
     * state.
     */
    public synchronized int removeEntries(Object connectionToken) {
        int removed = 0;
        Iterator<PendingEntry<T>> i = pending.iterator();
        while (i.hasNext()) {
            if (i.next().connectionToken == connectionToken) {
                i.remove(); budget.release(); removed++;
            }
        }
        return removed;
    }

    /**
     * Negative times are rejected, and only a CONNECTING session can time out, so a READY session
     * never closes here.
     */
    public synchronized void checkDeadline(long now) {
        if (now < 0L) throw new IllegalArgumentException("negative elapsed time");
        if (state == ConnectionState.CONNECTING && now >= deadline) {
            close(CloseReason.READY_TIMEOUT);
        }
    }

    /**
     * The first reason is kept on repeated calls, and emptying the queue frees every slot it held.
     */
    public synchronized void close(CloseReason reason) {
        Objects.requireNonNull(reason, "reason");
        if (state == ConnectionState.CLOSED) return;
        state = ConnectionState.CLOSED;
        closeReason = reason;
        while (!pending.isEmpty()) {
            pending.removeFirst(); budget.release();
        }
    }

    public synchronized CloseReason getCloseReason() { return closeReason; }

    public synchronized void markClientReady(long now) {
        checkDeadline(now);
        if (!bindRequested || state == ConnectionState.CLOSED) return;
        clientReady = true;
        advanceState();
    }

    /**
     * Expired entries are cleared before the budget is tried, so their slots can take this
     * payload. The payload is refused when the session is closed, when it has already expired, or
     * when the budget is full.
     */
    public boolean enqueue(Object connectionToken, T payload, long expiresAt, long now) {
        synchronized (this) {
            Objects.requireNonNull(connectionToken, "connectionToken");
            Objects.requireNonNull(payload, "payload");
            checkDeadline(now);
            expireEntries(now);
            if (state == ConnectionState.CLOSED || now >= expiresAt || !budget.tryAcquire()) return false;
            pending.addLast(new PendingEntry<T>(connectionToken, payload, expiresAt));
            return true;
        }
    }

    /**
     * Ignored before markClientReady or after close; a candidate that does not match closes the
     * session with IDENTITY_MISMATCH.
     */
    public synchronized void verifyIdentity(ProcessIdentity candidate, long now) {
        checkDeadline(now);
        if (!clientReady || state == ConnectionState.CLOSED) return;
        if (!identity.equals(candidate)) {
            close(CloseReason.IDENTITY_MISMATCH);
            return;
        }
        identityConfirmed = true;
        advanceState();
    }

    /**
     * Finished means closed with no bind in flight, and either no accepted bind or a forced
     * reopen.
     */
    public synchronized boolean isFinished() {
        return state == ConnectionState.CLOSED && !bindInFlight && (!bindAccepted || deferredClose);
    }

    public synchronized int size() { return pending.size(); }

    // Withdraws a pending close request; with force, marks the session as
    // finishable despite its accepted bind.
    public synchronized void reopen(boolean force) {
        if (!closeRequested) return;
        closeRequested = false;
        if (force) deferredClose = true;
    }
    /**
     * Expiry runs first, so an expired head entry is never returned; entries queued while
     * CONNECTING wait until the state is READY.
     */
    public PendingEntry<T> poll(long now) {
        synchronized (this) {
            checkDeadline(now);
            expireEntries(now);
            if (state != ConnectionState.READY || pending.isEmpty()) return null;
            budget.release();
            return pending.removeFirst();
        }
    }

    public synchronized ConnectionState getState() { return state; }
}
