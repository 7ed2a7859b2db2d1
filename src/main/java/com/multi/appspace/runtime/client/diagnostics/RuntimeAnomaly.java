/*
 * Records runtime anomalies with per-fingerprint counting and rate limiting, then persists them
 * through RuntimeAnomalyStore and passes each written file to an optional backend. writeAnomaly
 * normalizes the code and builds a fingerprint from code, severity, the store's identity key,
 * exception type, top frame and context summary. It then bumps that fingerprint's counter, and
 * writes only when shouldWriteAtCount and admitSignature both allow it. Counters and signatures
 * live in static concurrent collections shared by all callers; new entries are inserted under one
 * lock and are never removed by this class. initialize, recordEvent, resetState and releaseState
 * configure the store and FrameworkIdentityAudit for the current process role.
 */
package com.multi.appspace.runtime.client.diagnostics;

import android.content.Context;
import android.text.TextUtils;

import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.os.OsUtils;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RuntimeAnomaly {
    private static final String LOG_TAG = "RuntimeAnomaly";
    /**
     * Caps distinct fingerprints tracked at once; a new fingerprint arriving at the cap is dropped
     * and added to rateLimitedCount.
     */
    private static final int MAX_COUNTERS = 64;

    public enum Severity {
        INFO,
        WARNING,
        ERROR,
        CRITICAL
    }

    public interface AnomalyBackend {
        void onAnomaly(String code, File localFile);
    }

    /**
     * Guards the check-then-insert steps on both occurrenceCounts and seenSignatures, so two
     * threads cannot both add past a cap.
     */
    private static final Object lock = new Object();
    /**
     * Volatile so setBackend takes effect across threads; writeAnomaly reads it once into a local
     * before use.
     */
    private static volatile AnomalyBackend backend;
    private static final ConcurrentHashMap<String, AtomicInteger> occurrenceCounts =
            new ConcurrentHashMap<>();
    /**
     * Caps distinct non-critical fingerprints that may ever be written. CRITICAL reports bypass
     * this set.
     */
    private static final int MAX_SIGNATURES = 20;
    private static final Set<String> seenSignatures = ConcurrentHashMap.newKeySet();
    /**
     * Counts every dropped report: those over the counter cap, off the write schedule, or refused
     * a signature slot.
     */
    private static final AtomicLong rateLimitedCount = new AtomicLong();

    /**
     * Created only to capture a stack trace when a report comes without a throwable.
     */
    private static final class InvariantViolation extends RuntimeException {
        InvariantViolation(String code) {
            super("Runtime invariant violated: " + code);
        }
    }

    private RuntimeAnomaly() {
    }

    /**
     * CRITICAL is admitted without taking a slot. A known signature passes on the lock-free check.
     * A new one is rechecked under the lock and added only while fewer than 20 are held, otherwise
     * it is refused.
     */
    private static boolean admitSignature(String signature, Severity severity) {
        if (severity == Severity.CRITICAL || seenSignatures.contains(signature)) {
            return true;
        }
        synchronized (lock) {
            if (seenSignatures.contains(signature)) {
                return true;
            }
            if (seenSignatures.size() < MAX_SIGNATURES) {
                seenSignatures.add(signature);
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the hex hash of the joined raw string, a dash, then the hex hash of the code alone.
     * Example: hash values -1 and 255 give "ffffffff-ff". Only stack[0] contributes a frame, so
     * the same exception thrown from a different top method counts separately.
     */
    private static String fingerprint(
            String code,
            Severity severity,
            Throwable throwable,
            DiagnosticEvent context) {
        String exceptionName = throwable == null ? "none" : throwable.getClass().getName();
        String topFrame = "none";
        if (throwable != null) {
            StackTraceElement[] stack = throwable.getStackTrace();
            if (stack != null && stack.length > 0) {
                StackTraceElement frame = stack[0];
                topFrame = frame.getClassName() + "#" + frame.getMethodName();
            }
        }
        // Including the store's current identity key and context.summary() means a different key
        // or context summary gives a separate counter.
        String raw = code + "|" + severity.name() + "|" + RuntimeAnomalyStore.currentIdentityKey()
                + "|" + exceptionName + "|" + topFrame + "|" + context.summary();
        int hash = raw.hashCode();
        return Integer.toHexString(hash) + "-" + Integer.toHexString(code.hashCode());
    }

    public static long rateLimitedCount() {
        return rateLimitedCount.get();
    }

    /**
     * "fingerprints" is the number of counters held, which stays at or below MAX_COUNTERS.
     */
    public static String debugSummary() {
        return RuntimeAnomalyStore.describeState()
                + " fingerprints=" + occurrenceCounts.size()
                + " rateLimited=" + rateLimitedCount.get();
    }

    /**
     * Passing null stops backend notifications; files are still persisted.
     */
    public static void setBackend(AnomalyBackend newBackend) {
        backend = newBackend;
    }

    public static void initialize(Context context) {
        RuntimeAnomalyStore.initForBootstrap(context);
    }

    public static void recordEvent(
            Context context,
            int processRole,
            String guestPackage,
            String guestProcess,
            int userId,
            int vpid) {
        // The store is prepared before the audit, and the audit also receives the uid that
        // OsUtils.resolveUid derives from userId.
        RuntimeAnomalyStore.prepareGuest(context, processRole, guestPackage, guestProcess, userId, vpid);
        FrameworkIdentityAudit.configureGuest(
                guestPackage,
                guestProcess,
                userId,
                OsUtils.resolveUid(userId));
    }

    public static void resetState(Context context) {
        RuntimeAnomalyStore.initForHostMain(context);
        FrameworkIdentityAudit.resetToHostMain();
    }

    public static void releaseState(Context context) {
        RuntimeAnomalyStore.initForRuntimeServer(context);
        FrameworkIdentityAudit.resetToRuntimeServer();
    }

    private static File writeAnomaly(
            String code,
            Severity severity,
            Throwable throwable,
            DiagnosticEvent context) {
        // Null inputs are replaced first, because fingerprint() dereferences severity and context.
        String safeCode = normalizeCode(code);
        Severity safeSeverity = severity == null ? Severity.ERROR : severity;
        DiagnosticEvent safeContext = context == null ? DiagnosticEvent.EMPTY : context;
        String fingerprint = fingerprint(safeCode, safeSeverity, throwable, safeContext);
        ConcurrentHashMap<String, AtomicInteger> counters = occurrenceCounts;
        AtomicInteger counter = counters.get(fingerprint);
        if (counter == null) {
            synchronized (lock) {
                counter = counters.get(fingerprint);
                if (counter == null) {
                    // At the cap only new fingerprints are refused; fingerprints already present
                    // keep counting.
                    if (counters.size() >= MAX_COUNTERS) {
                        rateLimitedCount.incrementAndGet();
                        return null;
                    }
                    counter = new AtomicInteger();
                    counters.put(fingerprint, counter);
                }
            }
        }
        // The counter advances before the schedule check, so skipped occurrences still move a
        // fingerprint toward its 4th and 16th writes. Example, ERROR: occurrences 1, 4 and 16 are
        // written; 2, 3, 5 to 15 and from 17 on are rate-limited.
        int occurrence = counter.incrementAndGet();
        // Because of short-circuiting, admitSignature runs only on a scheduled count, so only
        // fingerprints that reach a write take signature slots.
        if (!shouldWriteAtCount(safeSeverity, occurrence)
                || !admitSignature(fingerprint, safeSeverity)) {
            rateLimitedCount.incrementAndGet();
            return null;
        }
        File file = RuntimeAnomalyStore.persistAnomaly(
                safeCode, safeSeverity, throwable, safeContext, fingerprint, occurrence);
        AnomalyBackend currentBackend = backend;
        // persistAnomaly may return null, and the backend is told only about files that exist.
        if (file != null && currentBackend != null) {
            try {
                currentBackend.onAnomaly(safeCode, file);
            } catch (Throwable t) {
                LogHelper.i(LOG_TAG, "anomaly backend failed code=%s error=%s",
                        safeCode, t.getClass().getName());
            }
        }
        return file;
    }

    /**
     * INFO is never written; WARNING is written at the 3rd and 16th occurrence of
     * the same fingerprint; other severities at the 1st, 4th and 16th.
     */
    static boolean shouldWriteAtCount(Severity severity, int occurrence) {
        // A null severity or non-positive count writes nothing, and past 16 a fingerprint is never
        // written again.
        if (severity == null || severity == Severity.INFO || occurrence <= 0) {
            return false;
        }
        if (severity == Severity.WARNING) {
            return occurrence == 3 || occurrence == 16;
        }
        return occurrence == 1 || occurrence == 4 || occurrence == 16;
    }

    public static File report(
            String code,
            Severity severity,
            Throwable throwable,
            DiagnosticEvent context) {
        // A null throwable is routed to reportCurrentStack, so every written anomaly carries a
        // stack.
        if (throwable == null) {
            return reportCurrentStack(code, severity, context);
        }
        return writeAnomaly(code, severity, throwable, context);
    }

    public static File reportCurrentStack(
            String code,
            Severity severity,
            DiagnosticEvent context) {
        // Normalized here only for the message; writeAnomaly normalizes again, and normalizing
        // twice gives the same result.
        Throwable throwable = new InvariantViolation(normalizeCode(code));
        StackTraceElement[] stack = throwable.getStackTrace();
        int skip = 0;
        // Skips the leading frames inside this class so the fingerprint's top frame is the caller.
        // Example: [reportCurrentStack, report, Caller.run, ...] drops two frames and the top
        // becomes Caller#run. If every frame is inside this class, the stack is kept whole.
        while (skip < stack.length && stack[skip].getClassName().equals(RuntimeAnomaly.class.getName())) {
            skip++;
        }
        if (skip > 0 && skip < stack.length) {
            StackTraceElement[] trimmed = new StackTraceElement[stack.length - skip];
            System.arraycopy(stack, skip, trimmed, 0, trimmed.length);
            throwable.setStackTrace(trimmed);
        }
        return writeAnomaly(code, severity, throwable, context);
    }

    /**
     * Trims, lowercases with Locale.US, keeps only a-z, 0-9, '.', '_' and '-', and stops at 120
     * characters. Example: " Guest Launch!" becomes "guestlaunch". "A:B" becomes "ab", which is
     * under 3 chars and so becomes "runtime.unknown", as does a blank string.
     */
    private static String normalizeCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return "runtime.unknown";
        }
        String lower = code.trim().toLowerCase(Locale.US);
        StringBuilder normalized = new StringBuilder(Math.min(lower.length(), 120));
        for (int index = 0; index < lower.length() && normalized.length() < 120; index++) {
            char value = lower.charAt(index);
            if ((value >= 'a' && value <= 'z') || (value >= '0' && value <= '9')
                    || value == '.' || value == '_' || value == '-') {
                normalized.append(value);
            }
        }
        return normalized.length() < 3 ? "runtime.unknown" : normalized.toString();
    }
}
