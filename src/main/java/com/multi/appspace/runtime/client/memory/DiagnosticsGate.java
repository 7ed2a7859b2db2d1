package com.multi.appspace.runtime.client.memory;

/**
 * Switch for runtime memory diagnostics: the process-memory broker, its collector and the
 * per-process memory sampling. Sampling is paused in this build, so both checks answer false;
 * ApplicationExitInfo collection does not depend on this switch.
 */
public final class DiagnosticsGate {
    private static final boolean MEMORY_SAMPLING_ENABLED = false;

    private DiagnosticsGate() {
    }

    public static boolean isEnabled() {
        return MEMORY_SAMPLING_ENABLED;
    }

    public static boolean isMemorySamplingEnabled() {
        return MEMORY_SAMPLING_ENABLED;
    }
}
