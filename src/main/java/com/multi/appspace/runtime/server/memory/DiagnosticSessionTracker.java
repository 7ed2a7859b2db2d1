package com.multi.appspace.runtime.server.memory;

import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps one diagnostic session per server launch of the target guest and persists it through
 * {@link DiagnosticSessionStore}. A session starts ARMING at launch, turns ACTIVE once its process
 * attaches or its agent registers, enters GRACE when the process dies and is SEALED when the grace
 * period ends, or at once when the launch fails. Open sessions left behind by an earlier
 * runtime-server process are sealed as RECOVERED_ABRUPT at construction, with endReason
 * DEVICE_REBOOT when they belong to another boot session.
 *
 * <p>State lives in memory under this object's lock, so the lookups answer on the calling thread.
 * Every event append and manifest write runs on the given handler, in the order the changes were
 * made, and each result goes to the listener with kind "event" or "manifest".
 */
final class DiagnosticSessionTracker {
    static final String STATE_ARMING = "ARMING";
    static final String STATE_ACTIVE = "ACTIVE";
    static final String STATE_GRACE = "GRACE";
    static final String STATE_SEALED = "SEALED";
    static final String STATE_RECOVERED_ABRUPT = "RECOVERED_ABRUPT";

    /**
     * Same grace as the collector keeps sampling after the last target process is gone.
     */
    static final long GRACE_MS = CentralMemoryCollector.TARGET_GRACE_MS;
    /**
     * Sessions kept in memory for lookups; the oldest one is dropped beyond this.
     */
    private static final int MAX_TRACKED_SESSIONS = 32;
    private static final String SOURCE_SERVER_LAUNCH = "server_launch";
    private static final String KIND_MANIFEST = "manifest";
    private static final String KIND_EVENT = "event";

    interface StorageListener {
        void onStorageResult(String kind, boolean success);
    }

    private static final class Session {
        final DiagnosticSessionStore.SessionManifest manifest;
        /**
         * The pending end-of-grace seal, or null.
         */
        Runnable sealTask;

        Session(DiagnosticSessionStore.SessionManifest manifest) {
            this.manifest = manifest;
        }
    }

    private final String bootSessionId;
    private final DiagnosticSessionStore store;
    private final Handler handler;
    private final StorageListener listener;
    private final int writerPid = Process.myPid();
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by launch token, in start order.
     */
    private final LinkedHashMap<String, Session> sessionsByToken = new LinkedHashMap<>();

    DiagnosticSessionTracker(MemoryInfoProvider.DiagnosticsConfig config,
                             DiagnosticSessionStore store,
                             Handler handler,
                             StorageListener listener) {
        this.bootSessionId = config != null ? nonNull(config.packageName) : "";
        this.store = store;
        this.handler = handler;
        this.listener = listener;
        // Posted before any session of this tracker can queue a write, so recovery only ever sees
        // sessions of an earlier process.
        handler.post(this::recoverOpenSessions);
    }

    static boolean isKnownState(String state) {
        return STATE_ARMING.equals(state) || STATE_ACTIVE.equals(state)
                || STATE_GRACE.equals(state) || isTerminalState(state);
    }

    static boolean isTerminalState(String state) {
        return STATE_SEALED.equals(state) || STATE_RECOVERED_ABRUPT.equals(state);
    }

    /**
     * Opens an ARMING session for a new launch token. A token that already has a session is
     * ignored.
     */
    synchronized void startSession(String launchToken,
                                   String guestPackage,
                                   int guestUserId,
                                   long wallTimeMs,
                                   long elapsedRealtimeMs) {
        if (launchToken == null || launchToken.isEmpty()
                || sessionsByToken.containsKey(launchToken)) {
            return;
        }
        DiagnosticSessionStore.SessionManifest manifest = new DiagnosticSessionStore.SessionManifest();
        manifest.sessionId = newSessionId();
        manifest.bootSessionId = bootSessionId;
        manifest.state = STATE_ARMING;
        manifest.source = SOURCE_SERVER_LAUNCH;
        manifest.guestPackageName = nonNull(guestPackage);
        manifest.guestUserId = guestUserId;
        manifest.launchTokenId = launchDigest(launchToken);
        manifest.writerPid = writerPid;
        manifest.startedWallTimeMs = wallTimeMs;
        manifest.startedElapsedRealtimeMs = elapsedRealtimeMs;
        manifest.lastWallTimeMs = wallTimeMs;
        manifest.lastElapsedRealtimeMs = elapsedRealtimeMs;
        Session session = new Session(manifest);
        sessionsByToken.put(launchToken, session);
        evictOldSessions();
        record(session, "session_started", "", -1, "", wallTimeMs, elapsedRealtimeMs);
    }

    synchronized void onProcessAttached(String launchToken,
                                        int pid,
                                        String guestPackage,
                                        long wallTimeMs,
                                        long elapsedRealtimeMs) {
        Session session = liveSession(launchToken);
        if (session == null) {
            return;
        }
        activate(session, wallTimeMs, elapsedRealtimeMs);
        record(session, "process_attached", "", pid, "", wallTimeMs, elapsedRealtimeMs);
    }

    /**
     * Also adds the process instance id (the ledger's 24-hex identity digest) to the manifest.
     */
    synchronized void onAgentRegistered(String launchToken,
                                        int pid,
                                        String identityDigest,
                                        long wallTimeMs,
                                        long elapsedRealtimeMs) {
        Session session = liveSession(launchToken);
        if (session == null) {
            return;
        }
        activate(session, wallTimeMs, elapsedRealtimeMs);
        String processInstanceId = DiagnosticSessionStore.isHexId(identityDigest, 24)
                ? identityDigest : "";
        if (!processInstanceId.isEmpty()
                && !session.manifest.processInstanceIds.contains(processInstanceId)) {
            session.manifest.processInstanceIds.add(processInstanceId);
        }
        record(session, "agent_registered", "", pid, processInstanceId,
                wallTimeMs, elapsedRealtimeMs);
    }

    /**
     * The first death of a session's process starts its grace period; the reason becomes the
     * endReason it is sealed with. Later deaths during grace are only recorded as events.
     */
    synchronized void onProcessDied(String launchToken,
                                    int pid,
                                    String reason,
                                    long wallTimeMs,
                                    long elapsedRealtimeMs) {
        Session session = sessionsByToken.get(nonNull(launchToken));
        if (session == null || isTerminalState(session.manifest.state)) {
            return;
        }
        if (!STATE_GRACE.equals(session.manifest.state)) {
            session.manifest.state = STATE_GRACE;
            session.manifest.graceWallTimeMs = wallTimeMs;
            session.manifest.graceElapsedRealtimeMs = elapsedRealtimeMs;
            session.manifest.endReason = orDefault(reason, "PROCESS_DIED");
            Runnable sealTask = () -> sealAfterGrace(session);
            session.sealTask = sealTask;
            handler.postDelayed(sealTask, GRACE_MS);
        }
        record(session, "process_died", nonNull(reason), pid, "", wallTimeMs, elapsedRealtimeMs);
    }

    /**
     * Seals the launch's session at once, whatever its open state.
     */
    synchronized void onLaunchFailed(String launchToken,
                                     String reason,
                                     long wallTimeMs,
                                     long elapsedRealtimeMs) {
        Session session = sessionsByToken.get(nonNull(launchToken));
        if (session == null || isTerminalState(session.manifest.state)) {
            return;
        }
        cancelSeal(session);
        session.manifest.endReason = orDefault(reason, "LAUNCH_FAILED");
        seal(session, "launch_failed", nonNull(reason), wallTimeMs, elapsedRealtimeMs);
    }

    synchronized String getSessionId(String launchToken) {
        Session session = sessionsByToken.get(nonNull(launchToken));
        return session != null ? session.manifest.sessionId : "";
    }

    /**
     * launchDigest is the ledger's launch token digest, stored as the manifest's launchTokenId.
     */
    synchronized String findLatestSessionId(String launchDigest) {
        List<Session> sessions = new ArrayList<>(sessionsByToken.values());
        for (int i = sessions.size() - 1; i >= 0; i--) {
            DiagnosticSessionStore.SessionManifest manifest = sessions.get(i).manifest;
            if (!manifest.launchTokenId.isEmpty() && manifest.launchTokenId.equals(launchDigest)) {
                return manifest.sessionId;
            }
        }
        return "";
    }

    /**
     * Latest session of the guest package and guest user, open or sealed.
     */
    synchronized String findSessionIdByProcess(String guestPackage, int guestUserId) {
        List<Session> sessions = new ArrayList<>(sessionsByToken.values());
        for (int i = sessions.size() - 1; i >= 0; i--) {
            DiagnosticSessionStore.SessionManifest manifest = sessions.get(i).manifest;
            if (manifest.guestPackageName.equals(guestPackage)
                    && manifest.guestUserId == guestUserId) {
                return manifest.sessionId;
            }
        }
        return "";
    }

    /**
     * Latest session not yet sealed (ARMING, ACTIVE or GRACE), or "" when every tracked session
     * is sealed. The collector tags its system and runtime-server records with it.
     */
    synchronized String findLatestInactiveSessionId() {
        List<Session> sessions = new ArrayList<>(sessionsByToken.values());
        for (int i = sessions.size() - 1; i >= 0; i--) {
            DiagnosticSessionStore.SessionManifest manifest = sessions.get(i).manifest;
            if (!isTerminalState(manifest.state)) {
                return manifest.sessionId;
            }
        }
        return "";
    }

    /**
     * Returns the session only while it is ARMING or ACTIVE.
     */
    private Session liveSession(String launchToken) {
        Session session = sessionsByToken.get(nonNull(launchToken));
        if (session == null) {
            return null;
        }
        String state = session.manifest.state;
        return STATE_ARMING.equals(state) || STATE_ACTIVE.equals(state) ? session : null;
    }

    private void activate(Session session, long wallTimeMs, long elapsedRealtimeMs) {
        if (!STATE_ARMING.equals(session.manifest.state)) {
            return;
        }
        session.manifest.state = STATE_ACTIVE;
        session.manifest.activatedWallTimeMs = wallTimeMs;
        session.manifest.activatedElapsedRealtimeMs = elapsedRealtimeMs;
    }

    private synchronized void sealAfterGrace(Session session) {
        if (session.sealTask == null || !STATE_GRACE.equals(session.manifest.state)) {
            return;
        }
        session.sealTask = null;
        seal(session, "session_sealed", session.manifest.endReason,
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private void seal(Session session, String eventType, String detail,
                      long wallTimeMs, long elapsedRealtimeMs) {
        session.manifest.state = STATE_SEALED;
        session.manifest.sealedWallTimeMs = wallTimeMs;
        session.manifest.sealedElapsedRealtimeMs = elapsedRealtimeMs;
        record(session, eventType, detail, -1, "", wallTimeMs, elapsedRealtimeMs);
    }

    private void cancelSeal(Session session) {
        if (session.sealTask != null) {
            handler.removeCallbacks(session.sealTask);
            session.sealTask = null;
        }
    }

    /**
     * Drops the oldest sessions from memory only; an open one stays open on disk and is recovered
     * by the next runtime-server process.
     */
    private void evictOldSessions() {
        Iterator<Session> iterator = sessionsByToken.values().iterator();
        while (sessionsByToken.size() > MAX_TRACKED_SESSIONS && iterator.hasNext()) {
            Session oldest = iterator.next();
            cancelSeal(oldest);
            iterator.remove();
        }
    }

    /**
     * Advances the manifest by one event (sequence, revision, last times) and queues the event
     * append and the manifest write, in that order, on the handler.
     */
    private void record(Session session, String eventType, String detail, int pid,
                        String processInstanceId, long wallTimeMs, long elapsedRealtimeMs) {
        DiagnosticSessionStore.SessionEvent event = advance(session.manifest, eventType, detail,
                pid, processInstanceId, wallTimeMs, elapsedRealtimeMs);
        DiagnosticSessionStore.SessionManifest copy = session.manifest.copy();
        handler.post(() -> write(event, copy));
    }

    /**
     * An elapsed time earlier than the last one means the elapsed clock restarted, and counts as a
     * clock discontinuity.
     */
    private DiagnosticSessionStore.SessionEvent advance(DiagnosticSessionStore.SessionManifest manifest,
                                                        String eventType, String detail, int pid,
                                                        String processInstanceId, long wallTimeMs,
                                                        long elapsedRealtimeMs) {
        if (elapsedRealtimeMs < manifest.lastElapsedRealtimeMs) {
            manifest.clockDiscontinuities++;
        }
        manifest.lastWallTimeMs = wallTimeMs;
        manifest.lastElapsedRealtimeMs = elapsedRealtimeMs;
        manifest.lastSequence++;
        manifest.revision++;
        manifest.writerPid = writerPid;
        DiagnosticSessionStore.SessionEvent event = new DiagnosticSessionStore.SessionEvent();
        event.sessionId = manifest.sessionId;
        event.bootSessionId = manifest.bootSessionId;
        event.eventType = eventType;
        event.wallTimeMs = wallTimeMs;
        event.elapsedRealtimeMs = elapsedRealtimeMs;
        event.sequence = manifest.lastSequence;
        event.state = manifest.state;
        event.detailCode = nonNull(detail);
        event.physicalPid = pid > 0 ? pid : -1;
        event.processInstanceId = nonNull(processInstanceId);
        return event;
    }

    /**
     * Runs on the handler.
     */
    private void write(DiagnosticSessionStore.SessionEvent event,
                       DiagnosticSessionStore.SessionManifest manifest) {
        listener.onStorageResult(KIND_EVENT, store.appendEvent(event));
        listener.onStorageResult(KIND_MANIFEST, store.writeManifest(manifest));
    }

    /**
     * Runs on the handler. Each open session of an earlier process gets a session_recovered event
     * and a RECOVERED_ABRUPT manifest, keeping its own boot session id.
     */
    private void recoverOpenSessions() {
        List<DiagnosticSessionStore.SessionManifest> open = store.recoverOpenSessions();
        for (DiagnosticSessionStore.SessionManifest manifest : open) {
            long wallTimeMs = System.currentTimeMillis();
            long elapsedRealtimeMs = SystemClock.elapsedRealtime();
            boolean rebooted = !bootSessionId.equals(manifest.bootSessionId);
            if (rebooted && elapsedRealtimeMs >= manifest.lastElapsedRealtimeMs) {
                // The elapsed clock restarted with the reboot even though it has passed the old value.
                manifest.clockDiscontinuities++;
            }
            manifest.state = STATE_RECOVERED_ABRUPT;
            manifest.endReason = rebooted ? "DEVICE_REBOOT" : "RUNTIME_SERVER_RESTART";
            manifest.sealedWallTimeMs = wallTimeMs;
            manifest.sealedElapsedRealtimeMs = elapsedRealtimeMs;
            DiagnosticSessionStore.SessionEvent event = advance(manifest, "session_recovered",
                    manifest.endReason, -1, "", wallTimeMs, elapsedRealtimeMs);
            write(event, manifest);
        }
    }

    private String newSessionId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return toHex(bytes, 16);
    }

    /**
     * The identity ledger's launch digest: the first 12 bytes of SHA-256 over "launch" and the
     * token, each followed by a zero byte, as 24 hex characters. Only a well-formed token (32
     * lowercase hex) has one; otherwise "".
     */
    private static String launchDigest(String launchToken) {
        if (!DiagnosticSessionStore.isHexId(launchToken, 32)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("launch".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(launchToken.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            return toHex(digest.digest(), 12);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String toHex(byte[] data, int maxBytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        int count = Math.min(maxBytes, data.length);
        char[] text = new char[count * 2];
        for (int i = 0; i < count; i++) {
            int value = data[i] & 0xFF;
            text[i * 2] = alphabet[value >>> 4];
            text[i * 2 + 1] = alphabet[value & 0x0F];
        }
        return new String(text);
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
