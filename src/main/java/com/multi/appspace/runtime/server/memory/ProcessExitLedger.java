/*
 * Keeps an in-memory ledger of process launches, each keyed by a 32-character lowercase hex token,
 * and reports every change as an IdentityEvent to an optional Sink. recordLaunch must come first
 * for a token. attachServer and registerAgent then bind a pid, add start evidence and recompute
 * status; the three mark methods end the entry, and verifyAndSnapshot only checks a claim. Both
 * maps share Entry objects and are touched only by synchronized methods or the private helpers
 * they call, as is the sequence counter. Callers only see Snapshot copies with final fields.
 */
package com.multi.appspace.runtime.server.memory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class ProcessExitLedger {
    static final String STATUS_VERIFIED = "VERIFIED";
    static final String STATUS_STRONG = "STRONG";
    static final String STATUS_UNKNOWN = "UNKNOWN";
    static final String EVENT_SERVER_LAUNCH = "server_launch";
    static final String EVENT_AGENT_REGISTERED = "agent_registered";
    static final String EVENT_SELF_BOUND = "self_bound";
    static final String EVENT_SERVER_ATTACHED = "server_attached";
    static final String EVENT_PROCESS_DIED = "process_died";
    static final String EVENT_AGENT_DIED = "agent_died";
    static final String EVENT_LAUNCH_FAILED = "launch_failed";
    static final String EVENT_IDENTITY_MISMATCH = "identity_mismatch";
    static final String EVENT_PID_REUSED = "pid_reused";

    /**
     * recordLaunch evicts the oldest tokens beyond this count.
     */
    private static final int MAX_ENTRIES = 128;
    /**
     * truncateReason applies this cap to reasons and to process and package names alike.
     */
    private static final int MAX_REASON_LENGTH = 256;

    /**
     * Exceptions thrown by the sink are swallowed in emit, so a failing sink never interrupts a
     * ledger update.
     */
    interface Sink {
        void accept(ProcessExitLedger.IdentityEvent event);
    }

    /**
     * sequence starts at 1 and is shared across all tokens, so it orders every event this ledger
     * emits.
     */
    static final class IdentityEvent {
        final String type;
        final Snapshot snapshot;
        final String reason;
        final long wallTimeMs;
        final long elapsedTimeMs;
        final long sequence;

        IdentityEvent(String type, Snapshot snapshot, String reason, long wallTimeMs, long elapsedTimeMs, long sequence) {
            this.type = type;
            this.snapshot = snapshot;
            this.reason = reason;
            this.wallTimeMs = wallTimeMs;
            this.elapsedTimeMs = elapsedTimeMs;
            this.sequence = sequence;
        }
    }

    /**
     * reason is empty for ordinary snapshots and names the violation in mismatch and placeholder
     * snapshots.
     */
    static final class Snapshot {
        final String hostPackage;
        final String identityDigest;
        final String launchDigest;
        final int pid;
        final String physicalProcess;
        final String attachedProcess;
        final int guestUid;
        final int guestUserId;
        final int guestSessionId;
        final String guestPackage;
        final String guestProcess;
        final long startTicks;
        final long selfElapsedMs;
        final long launchedAtMs;
        final long launchedElapsedMs;
        final long lastEventMs;
        final long lastEventElapsed;
        final boolean attached;
        final boolean agentBound;
        final boolean selfBound;
        final boolean dead;
        final String status;
        final String reason;

        Snapshot(String hostPackage, String identityDigest, String launchDigest, int pid, String physicalProcess,
                 String attachedProcess, int guestUid, int guestUserId, int guestSessionId,
                 String guestPackage, String guestProcess, long startTicks, long selfElapsedMs,
                 long launchedAtMs, long launchedElapsedMs, long lastEventMs, long lastEventElapsed,
                 boolean attached, boolean agentBound, boolean selfBound, boolean dead,
                 String status, String reason) {
            this.hostPackage = hostPackage;
            this.identityDigest = identityDigest;
            this.launchDigest = launchDigest;
            this.pid = pid;
            this.physicalProcess = physicalProcess;
            this.attachedProcess = attachedProcess;
            this.guestUid = guestUid;
            this.guestUserId = guestUserId;
            this.guestSessionId = guestSessionId;
            this.guestPackage = guestPackage;
            this.guestProcess = guestProcess;
            this.startTicks = startTicks;
            this.selfElapsedMs = selfElapsedMs;
            this.launchedAtMs = launchedAtMs;
            this.launchedElapsedMs = launchedElapsedMs;
            this.lastEventMs = lastEventMs;
            this.lastEventElapsed = lastEventElapsed;
            this.attached = attached;
            this.agentBound = agentBound;
            this.selfBound = selfBound;
            this.dead = dead;
            this.status = status;
            this.reason = reason;
        }

        /**
         * True only when the entry is not dead, its identity digest has the full 24 hex
         * characters, and its status is VERIFIED or STRONG.
         */
        boolean isTrusted() {
            return !dead
                    && identityDigest.length() == 24
                    && (STATUS_VERIFIED.equals(status) || STATUS_STRONG.equals(status));
        }
    }

    /**
     * -1 and empty strings mean "not yet known". status stays UNKNOWN until updateVerification
     * sees both a bound pid and an agent registration.
     */
    private static final class Entry {
        String launchToken = "";
        String launchDigest = "";
        int pid;
        String physicalProcess = "";
        String attachedProcess = "";
        int guestUid = -1;
        int guestUserId = -1;
        int guestSessionId = -1;
        String guestPackage = "";
        String guestProcess = "";
        long startTicks = -1L;
        long selfElapsedMs = -1L;
        String identityDigest = "";
        long launchedAtMs;
        long launchedElapsedMs;
        long expiresAtMs;
        long lastEventMs;
        long lastEventElapsed;
        boolean attached;
        boolean agentBound;
        boolean selfBound;
        boolean dead;
        String status = STATUS_UNKNOWN;
    }

    private final MemoryInfoProvider.DiagnosticsConfig host;
    private final Sink sink;
    /**
     * Iteration follows insertion order, so the first key is the oldest launch. Putting an
     * existing token again keeps its original position, so a replaced entry keeps its place in the
     * eviction order.
     */
    private final LinkedHashMap<String, Entry> entriesByToken = new LinkedHashMap<>();
    /**
     * An entry leaves this index when it dies, is evicted, is replaced under the same token, or
     * loses its pid to another entry. Every removal first checks that the slot still holds that
     * entry, so a newer owner of the pid is kept.
     */
    private final Map<Integer, Entry> entriesByPid = new LinkedHashMap<>();
    private long sequence = 1L;

    ProcessExitLedger(MemoryInfoProvider.DiagnosticsConfig host, Sink sink) {
        this.host = host;
        this.sink = sink;
    }

    String getHostPackageName() {
        return host != null ? nonNull(host.packageName) : "";
    }

    /**
     * Creates a fresh Entry with no pid and emits server_launch; negative times are clamped to 0.
     * A token that is not 32 lowercase hex characters is not stored: a placeholder with reason
     * invalid_launch_token is returned and emitted as identity_mismatch.
     */
    synchronized Snapshot recordLaunch(String launchToken, String physicalProcess, int guestUid,
                                       int guestUserId, int guestSessionId, String guestPackage,
                                       String guestProcess, long wallMs, long elapsedMs,
                                       long expiresAtMs) {
        if (!isHexOfLength(launchToken, 32)) {
            final Snapshot invalid = placeholderSnapshot(launchToken, 0, physicalProcess, guestUid,
                    guestUserId, guestSessionId, guestPackage, guestProcess, "invalid_launch_token",
                    wallMs, elapsedMs);
            emit(EVENT_IDENTITY_MISMATCH, invalid, "invalid_launch_token", wallMs, elapsedMs);
            return invalid;
        }
        final Entry entry = new Entry();
        entry.launchToken = launchToken;
        entry.launchDigest = digest("launch", launchToken);
        entry.physicalProcess = truncateReason(physicalProcess);
        entry.guestUid = guestUid;
        entry.guestUserId = guestUserId;
        entry.guestSessionId = guestSessionId;
        entry.guestPackage = truncateReason(guestPackage);
        entry.guestProcess = truncateReason(guestProcess);
        entry.launchedAtMs = Math.max(0L, wallMs);
        entry.launchedElapsedMs = Math.max(0L, elapsedMs);
        entry.expiresAtMs = Math.max(0L, expiresAtMs);
        entry.lastEventMs = entry.launchedAtMs;
        entry.lastEventElapsed = entry.launchedElapsedMs;
        // A second launch with the same token replaces the old Entry without any event. The old
        // entry's pid slot is cleared only if it still owns that pid.
        final Entry replaced = entriesByToken.put(launchToken, entry);
        if (replaced != null && replaced.pid > 0 && entriesByPid.get(replaced.pid) == replaced) {
            entriesByPid.remove(replaced.pid);
        }
        // Because eviction runs after insertion, the map briefly holds 129 entries, and then the
        // head entry (the oldest token) is removed.
        evictOldEntries();
        final Snapshot snapshot = snapshot(entry);
        emit(EVENT_SERVER_LAUNCH, snapshot, "", wallMs, elapsedMs);
        return snapshot;
    }

    /**
     * Checks run in this order: unknown token, non-positive pid, a pid different from one already
     * bound, then a non-empty process name that matches neither the launch's physical nor guest
     * process. Each failure emits identity_mismatch and leaves the entry unchanged. An empty name
     * skips the name check.
     */
    synchronized Snapshot attachServer(String launchToken, int pid, String physicalProcess,
                                       long wallMs, long elapsedMs) {
        final Entry entry = entriesByToken.get(nonNull(launchToken));
        if (entry == null) {
            final Snapshot missing = placeholderSnapshot(launchToken, pid, physicalProcess,
                    -1, -1, -1, "", "", "attach_without_server_launch", wallMs, elapsedMs);
            emit(EVENT_IDENTITY_MISMATCH, missing, "attach_without_server_launch", wallMs, elapsedMs);
            return missing;
        }
        final String process = truncateReason(physicalProcess);
        if (pid <= 0) {
            return identityMismatch(entry, "invalid_attached_pid", wallMs, elapsedMs);
        }
        if (entry.pid > 0 && entry.pid != pid) {
            return identityMismatch(entry, "attached_pid_mismatch", wallMs, elapsedMs);
        }
        if (!process.isEmpty() && !entry.physicalProcess.equals(process)
                && !entry.guestProcess.equals(process)) {
            return identityMismatch(entry, "physical_process_mismatch", wallMs, elapsedMs);
        }
        // Binding the pid that is already bound only rewrites the same slot; a pid owned by
        // another entry marks that entry dead with pid_reused.
        bindPid(entry, pid, wallMs, elapsedMs);
        entry.attached = true;
        entry.attachedProcess = process;
        updateVerification(entry);
        entry.lastEventMs = Math.max(0L, wallMs);
        entry.lastEventElapsed = Math.max(0L, elapsedMs);
        final Snapshot snapshot = snapshot(entry);
        emit(EVENT_SERVER_ATTACHED, snapshot, "", wallMs, elapsedMs);
        return snapshot;
    }

    /**
     * On a checkRegistration violation, the entry is left untouched and an UNKNOWN snapshot is
     * returned and emitted as identity_mismatch. Otherwise it binds the pid if none is bound and
     * marks the agent bound. Start ticks and self elapsed time are stored only when positive.
     * selfBound is set once bound is true and is never cleared. The event is self_bound when bound
     * is true, else agent_registered.
     */
    synchronized Snapshot registerAgent(String launchToken, int pid, String physicalProcess,
                                        int guestUid, int guestUserId, int guestSessionId,
                                        String guestPackage, String guestProcess, long startTicks,
                                        long selfElapsedMs, boolean bound,
                                        long wallMs, long elapsedMs) {
        final Entry entry = entriesByToken.get(nonNull(launchToken));
        if (entry == null) {
            final Snapshot missing = placeholderSnapshot(launchToken, pid, physicalProcess,
                    guestUid, guestUserId, guestSessionId, guestPackage, guestProcess,
                    "missing_server_launch", wallMs, elapsedMs);
            emit(EVENT_IDENTITY_MISMATCH, missing, "missing_server_launch", wallMs, elapsedMs);
            return missing;
        }
        final String registrationViolation = checkRegistration(entry, pid, physicalProcess,
                guestUid, guestUserId, guestSessionId, guestPackage, guestProcess, startTicks,
                selfElapsedMs, bound);
        if (!registrationViolation.isEmpty()) {
            final Snapshot mismatch = snapshotWithStatus(entry, registrationViolation,
                    STATUS_UNKNOWN, wallMs, elapsedMs);
            emit(EVENT_IDENTITY_MISMATCH, mismatch, registrationViolation, wallMs, elapsedMs);
            return mismatch;
        }
        if (entry.pid <= 0) {
            bindPid(entry, pid, wallMs, elapsedMs);
        }
        entry.agentBound = true;
        if (startTicks > 0L) {
            entry.startTicks = startTicks;
        }
        if (selfElapsedMs > 0L) {
            entry.selfElapsedMs = selfElapsedMs;
        }
        if (bound) {
            entry.selfBound = true;
        }
        updateVerification(entry);
        entry.lastEventMs = Math.max(0L, wallMs);
        entry.lastEventElapsed = Math.max(0L, elapsedMs);
        final Snapshot snapshot = snapshot(entry);
        emit(bound ? EVENT_SELF_BOUND : EVENT_AGENT_REGISTERED, snapshot, "", wallMs, elapsedMs);
        return snapshot;
    }

    /**
     * An unknown token, or a pid other than the bound one, is ignored without an event, while an
     * entry with no pid accepts any pid. The entry stays in the token map flagged dead, so later
     * registrations fail with registration_after_death and verifyAndSnapshot returns null.
     */
    synchronized void markAgentDied(String launchToken, int pid, long wallMs, long elapsedMs) {
        final Entry entry = entriesByToken.get(nonNull(launchToken));
        if (entry == null || (entry.pid > 0 && entry.pid != pid)) {
            return;
        }
        entry.dead = true;
        entry.lastEventMs = Math.max(0L, wallMs);
        entry.lastEventElapsed = Math.max(0L, elapsedMs);
        if (entry.pid > 0 && entriesByPid.get(entry.pid) == entry) {
            entriesByPid.remove(entry.pid);
        }
        emit(EVENT_AGENT_DIED, snapshot(entry), "", wallMs, elapsedMs);
    }

    /**
     * Follows the same rules as markAgentDied, but the process_died event carries the caller's
     * reason after truncateReason.
     */
    synchronized void markProcessDied(String launchToken, int pid, String reason, long wallMs,
                                      long elapsedMs) {
        final Entry entry = entriesByToken.get(nonNull(launchToken));
        if (entry == null || (entry.pid > 0 && entry.pid != pid)) {
            return;
        }
        entry.dead = true;
        entry.lastEventMs = Math.max(0L, wallMs);
        entry.lastEventElapsed = Math.max(0L, elapsedMs);
        if (entry.pid > 0 && entriesByPid.get(entry.pid) == entry) {
            entriesByPid.remove(entry.pid);
        }
        emit(EVENT_PROCESS_DIED, snapshot(entry), truncateReason(reason), wallMs, elapsedMs);
    }

    /**
     * Takes no pid, so any known token is marked dead whatever pid it holds.
     */
    synchronized void markLaunchFailed(String launchToken, String reason, long wallMs,
                                       long elapsedMs) {
        final Entry entry = entriesByToken.get(nonNull(launchToken));
        if (entry == null) {
            return;
        }
        entry.dead = true;
        entry.lastEventMs = Math.max(0L, wallMs);
        entry.lastEventElapsed = Math.max(0L, elapsedMs);
        if (entry.pid > 0 && entriesByPid.get(entry.pid) == entry) {
            entriesByPid.remove(entry.pid);
        }
        emit(EVENT_LAUNCH_FAILED, snapshot(entry), truncateReason(reason), wallMs, elapsedMs);
    }

    /**
     * Compares a claimed identity with the entry without changing it or emitting anything. It
     * returns null for an unknown or dead token, an UNKNOWN snapshot with the violation as reason
     * on disagreement, and otherwise the current snapshot. The entry's own physical process is
     * passed in, so that check cannot fail here. guestUserId precedes guestUid in this signature,
     * unlike registerAgent.
     */
    synchronized Snapshot verifyAndSnapshot(String launchToken, int pid, int guestUserId,
                                            int guestUid, int guestSessionId, String guestPackage,
                                            String guestProcess, long startTicks,
                                            long selfElapsedMs, boolean bound) {
        final Entry entry = entriesByToken.get(nonNull(launchToken));
        if (entry == null || entry.dead) {
            return null;
        }
        final String violation = checkRegistration(entry, pid, entry.physicalProcess, guestUid,
                guestUserId, guestSessionId, guestPackage, guestProcess, startTicks,
                selfElapsedMs, bound);
        if (!violation.isEmpty()) {
            return snapshotWithStatus(entry, violation, STATUS_UNKNOWN, entry.lastEventMs,
                    entry.lastEventElapsed);
        }
        return snapshot(entry);
    }

    /**
     * Sixteen random bytes become 32 lowercase hex characters, exactly the form recordLaunch
     * accepts.
     */
    static String newLaunchToken() {
        final byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return toHex(bytes, 16);
    }

    /**
     * Returns 24 hex characters, or an empty string when the inputs are insufficient. The salt
     * must be 32 lowercase hex characters, the pid must be positive and the name non-empty. A
     * positive startTicks gives digest(salt, pid, startTicks, process). Without it, the token must
     * be valid and selfElapsedMs positive, giving digest(salt, pid, token, selfElapsedMs,
     * process). For example, pid 1234 with both startTicks and selfElapsedMs at 0 returns empty.
     */
    static String computeIdentity(String salt, int physicalPid, long startTicks,
                                  String physicalProcess, String launchToken,
                                  long selfElapsedMs) {
        final String process = truncateReason(physicalProcess);
        if (!isHexOfLength(salt, 32) || physicalPid <= 0 || process.isEmpty()) {
            return "";
        }
        if (startTicks > 0L) {
            return digest(salt, Integer.toString(physicalPid), Long.toString(startTicks), process);
        }
        if (!isHexOfLength(launchToken, 32) || selfElapsedMs <= 0L) {
            return "";
        }
        return digest(salt, Integer.toString(physicalPid), launchToken,
                Long.toString(selfElapsedMs), process);
    }

    /**
     * Another entry holding this pid is flagged dead and reported as pid_reused, but it stays in
     * the token map. The entry's own earlier pid slot is not cleared; callers only arrive here
     * with no pid bound or with the same pid.
     */
    private void bindPid(Entry entry, int pid, long wallMs, long elapsedMs) {
        final Entry previous = entriesByPid.get(pid);
        if (previous != null && previous != entry) {
            previous.dead = true;
            previous.lastEventMs = Math.max(0L, wallMs);
            previous.lastEventElapsed = Math.max(0L, elapsedMs);
            emit(EVENT_PID_REUSED, snapshot(previous), "replaced_by_new_launch_token",
                    wallMs, elapsedMs);
        }
        entry.pid = pid;
        entriesByPid.put(pid, entry);
    }

    /**
     * The host package name is passed as the salt. No pid or no agent registration gives an empty
     * digest and UNKNOWN, and any digest length other than 24 also gives UNKNOWN. VERIFIED needs
     * attachment, self binding and positive start ticks. Otherwise the status is STRONG; for
     * example, a registered agent that is not yet attached ends STRONG when the digest is 24
     * characters.
     */
    private void updateVerification(Entry entry) {
        if (entry.pid <= 0 || !entry.agentBound) {
            entry.identityDigest = "";
            entry.status = STATUS_UNKNOWN;
            return;
        }
        entry.identityDigest = computeIdentity(nonNull(host != null ? host.packageName : ""), entry.pid,
                entry.startTicks, entry.physicalProcess, entry.launchToken, entry.selfElapsedMs);
        if (entry.identityDigest.length() != 24) {
            entry.status = STATUS_UNKNOWN;
        } else if (entry.attached && entry.selfBound && entry.startTicks > 0L) {
            entry.status = STATUS_VERIFIED;
        } else {
            entry.status = STATUS_STRONG;
        }
    }

    /**
     * Returns the first broken rule as a reason string, or an empty string when all hold. The pid,
     * the names after truncateReason and the three guest ids must match exactly. Start ticks and
     * self elapsed time are compared only when both sides are positive, so an unknown value on
     * either side never conflicts. Reporting unbound after the entry is self-bound is rejected.
     */
    private String checkRegistration(Entry entry, int pid, String physicalProcess,
                                     int guestUid, int guestUserId, int guestSessionId,
                                     String guestPackage, String guestProcess, long startTicks,
                                     long selfElapsedMs, boolean bound) {
        if (entry.dead) {
            return "registration_after_death";
        }
        if (pid <= 0) {
            return "invalid_physical_pid";
        }
        if (entry.pid > 0 && entry.pid != pid) {
            return "physical_pid_mismatch";
        }
        if (!entry.physicalProcess.equals(truncateReason(physicalProcess))) {
            return "physical_process_mismatch";
        }
        if (entry.guestUid != guestUid || entry.guestUserId != guestUserId
                || entry.guestSessionId != guestSessionId) {
            return "virtual_identity_mismatch";
        }
        if (!entry.guestPackage.equals(truncateReason(guestPackage))) {
            return "guest_package_mismatch";
        }
        if (!entry.guestProcess.equals(truncateReason(guestProcess))) {
            return "guest_process_mismatch";
        }
        if (entry.startTicks > 0L && startTicks > 0L && entry.startTicks != startTicks) {
            return "process_start_ticks_mismatch";
        }
        if (entry.selfElapsedMs > 0L && selfElapsedMs > 0L
                && entry.selfElapsedMs != selfElapsedMs) {
            return "self_elapsed_realtime_mismatch";
        }
        if (entry.selfBound && !bound) {
            return "bound_state_regression";
        }
        return "";
    }

    private Snapshot snapshot(Entry entry) {
        return new Snapshot(nonNull(host != null ? host.packageName : ""), entry.identityDigest,
                entry.launchDigest, entry.pid, entry.physicalProcess, entry.attachedProcess,
                entry.guestUid, entry.guestUserId, entry.guestSessionId, entry.guestPackage,
                entry.guestProcess, entry.startTicks, entry.selfElapsedMs, entry.launchedAtMs,
                entry.launchedElapsedMs, entry.lastEventMs, entry.lastEventElapsed,
                entry.attached, entry.agentBound, entry.selfBound, entry.dead,
                entry.status, "");
    }

    /**
     * Overrides the last-event times, status and reason on a copy only; the entry keeps its stored
     * status, so a rejected call leaves no trace in later snapshots.
     */
    private Snapshot snapshotWithStatus(Entry entry, String reason, String status,
                                        long wallMs, long elapsedMs) {
        final Snapshot base = snapshot(entry);
        return new Snapshot(base.hostPackage, base.identityDigest, base.launchDigest, base.pid,
                base.physicalProcess, base.attachedProcess, base.guestUid, base.guestUserId,
                base.guestSessionId, base.guestPackage, base.guestProcess, base.startTicks,
                base.selfElapsedMs, base.launchedAtMs, base.launchedElapsedMs,
                Math.max(0L, wallMs), Math.max(0L, elapsedMs), base.attached,
                base.agentBound, base.selfBound, base.dead, status, truncateReason(reason));
    }

    private Snapshot identityMismatch(Entry entry, String reason, long wallMs, long elapsedMs) {
        final Snapshot mismatch = snapshotWithStatus(entry, reason, STATUS_UNKNOWN,
                wallMs, elapsedMs);
        emit(EVENT_IDENTITY_MISMATCH, mismatch, reason, wallMs, elapsedMs);
        return mismatch;
    }

    /**
     * Used when no usable entry exists, and nothing is stored. The launch digest is filled only
     * for a well-formed token, the launch and last-event times are both the call's times, the
     * start values are -1, and the status is UNKNOWN.
     */
    private Snapshot placeholderSnapshot(String launchToken, int pid, String physicalProcess,
                                         int guestUid, int guestUserId, int guestSessionId,
                                         String guestPackage, String guestProcess, String reason,
                                         long wallMs, long elapsedMs) {
        return new Snapshot(nonNull(host != null ? host.packageName : ""), "",
                isHexOfLength(launchToken, 32) ? digest("launch", launchToken) : "",
                pid, truncateReason(physicalProcess), "", guestUid, guestUserId, guestSessionId,
                truncateReason(guestPackage), truncateReason(guestProcess), -1L, -1L,
                Math.max(0L, wallMs), Math.max(0L, elapsedMs), Math.max(0L, wallMs),
                Math.max(0L, elapsedMs), false, false, false, false, STATUS_UNKNOWN,
                truncateReason(reason));
    }

    /**
     * Does nothing without a sink. The sequence number is taken before accept runs, so a sink that
     * throws still consumes a number.
     */
    private void emit(String type, Snapshot snapshot, String reason, long wallMs, long elapsedMs) {
        if (sink == null || snapshot == null) {
            return;
        }
        try {
            sink.accept(new ProcessExitLedger.IdentityEvent(type, snapshot, truncateReason(reason),
                    Math.max(0L, wallMs), Math.max(0L, elapsedMs), sequence++));
        } catch (Throwable ignored) {
            // Sink failures are ignored.
        }
    }

    /**
     * Removes tokens from the head of the insertion order until at most MAX_ENTRIES remain,
     * without emitting events, and clears a pid slot only while it still points at the evicted
     * entry.
     */
    private void evictOldEntries() {
        while (entriesByToken.size() > MAX_ENTRIES) {
            final Iterator<Map.Entry<String, Entry>> iterator = entriesByToken.entrySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            final Entry oldest = iterator.next().getValue();
            iterator.remove();
            if (oldest.pid > 0 && entriesByPid.get(oldest.pid) == oldest) {
                entriesByPid.remove(oldest.pid);
            }
        }
    }

    /**
     * Each field is followed by a zero byte, so ("ab", "c") and ("a", "bc") hash differently, and
     * null fields count as empty. Only the first 12 bytes of SHA-256 are kept, giving 24 hex
     * characters. Any failure yields an empty string, which callers treat as no digest.
     */
    private static String digest(String... fields) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String field : fields) {
                digest.update(nonNull(field).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            return toHex(digest.digest(), 12);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Encodes at most maxBytes bytes as two lowercase hex characters each; null data gives an
     * empty string.
     */
    private static String toHex(byte[] data, int maxBytes) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        final int chars = Math.min(maxBytes, data != null ? data.length : 0) * 2;
        final char[] text = new char[chars];
        for (int i = 0; i < chars / 2; i++) {
            final int value = data[i] & 0xFF;
            text[i * 2] = alphabet[value >>> 4];
            text[i * 2 + 1] = alphabet[value & 0x0F];
        }
        return new String(text);
    }

    /**
     * Only digits and lowercase a to f are accepted, at exactly the given length, so uppercase hex
     * and null both fail.
     */
    private static boolean isHexOfLength(String value, int length) {
        if (value == null || value.length() != length) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            final boolean hex = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f');
            if (!hex) {
                return false;
            }
        }
        return true;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Replaces CR and LF with spaces, then keeps at most 256 characters. Names are stored and
     * compared in this form, so a 300-character name matches any input that shares its first 256
     * characters.
     */
    private static String truncateReason(String value) {
        final String safe = nonNull(value).replace('\n', ' ').replace('\r', ' ');
        return safe.length() > MAX_REASON_LENGTH
                ? safe.substring(0, MAX_REASON_LENGTH) : safe;
    }
}
