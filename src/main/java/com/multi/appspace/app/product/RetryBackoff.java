/*
 * Decides when a retry may start, using a delay ladder of 0, 1, 3 and 10 seconds measured from the
 * latest failure. recordFailure bumps generation and arms a start at least 1 s after the last
 * attempt. tryStart claims that start and disarms. scheduleRetry, called after the attempt, either
 * restarts promptly for a failure recorded meanwhile or steps the ladder, and disarms after the
 * last step.
 */
package com.multi.appspace.app.product;

/** Pure retry state with backoff; performs no I/O itself. */
final class RetryBackoff {
    private static final long[] BACKOFF_DELAYS_MS = {0L, 1000L, 3000L, 10000L};
    /**
     * Long.MAX_VALUE means nothing is armed; tryStart refuses until recordFailure or scheduleRetry
     * sets a time.
     */
    long nextAllowedTime = Long.MAX_VALUE;
    boolean blocked;
    long generation;
    private long lastAttemptTime = -1000L;
    private long lastGeneration;
    private long lastFailureTime;
    private int failureCount;

    boolean tryStart(long now) {
        if (blocked || nextAllowedTime == Long.MAX_VALUE || now < nextAllowedTime) return false;
        blocked = true;
        lastAttemptTime = now;
        lastGeneration = generation;
        nextAllowedTime = Long.MAX_VALUE;
        return true;
    }

    void scheduleRetry(long now) {
        blocked = false;
        // A failure recorded during the attempt changed generation, so the ladder starts over for
        // it, keeping only 1 s spacing from the last attempt.
        if (generation != lastGeneration) {
            nextAllowedTime = Math.max(now, lastAttemptTime + 1000L);
            return;
        }
        // Example with failure and attempt at 0: scheduleRetry at 500 stops at step 1, so the next
        // start is 1000. At 5000 it skips steps 1 and 2 and lands on step 3, so the next start is
        // 10000. A further call takes attempt to 4 and disarms.
        int attempt = failureCount;
        // Skip backoff steps whose delay has already elapsed, but never past the last step.
        do {
            attempt++;
            failureCount = attempt;
        } while (attempt < BACKOFF_DELAYS_MS.length - 1 && lastFailureTime + BACKOFF_DELAYS_MS[attempt] < now);
        if (attempt < BACKOFF_DELAYS_MS.length) {
            long earliest = Math.max(lastAttemptTime + 1000L, lastFailureTime + BACKOFF_DELAYS_MS[attempt]);
            nextAllowedTime = Math.max(now, earliest);
        } else {
            nextAllowedTime = Long.MAX_VALUE;
        }
    }

    void recordFailure(long now) {
        generation++;
        lastFailureTime = now;
        failureCount = 0;
        nextAllowedTime = Math.max(now, lastAttemptTime + 1000L);
    }
}
