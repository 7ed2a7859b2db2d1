package com.multi.appspace.runtime.client.memory;

/**
 * Switch for runtime memory diagnostics: the process-memory broker, its collector and the
 * per-process memory sampling. Sampling is paused in this build, so both checks answer false;
 * ApplicationExitInfo collection does not depend on this switch.
 */
public final class DiagnosticsGate {
    // Not a constant, so that a test can turn the diagnostics on.
    private static boolean memorySamplingEnabled = false;

    private DiagnosticsGate() {
    }

    public static boolean isEnabled() {
        return memorySamplingEnabled;
    }

    public static boolean isMemorySamplingEnabled() {
        return memorySamplingEnabled;
    }
}
