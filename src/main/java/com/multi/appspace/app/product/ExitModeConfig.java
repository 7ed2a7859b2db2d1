package com.multi.appspace.app.product;

/**
 * Which ApplicationExitInfo records are summarized for Firebase. The mode is fixed when the app is
 * built, and no remote policy can change it: ALL sends a de-identified summary of every exit
 * reason, CURRENT only the low-memory / SIGKILL episode summaries. This build uses ALL.
 */
enum ExitModeConfig {
    CURRENT("current"),
    ALL("all");

    private final String modeName;

    ExitModeConfig(String modeName) {
        this.modeName = modeName;
    }

    /** The mode this build was made with. */
    static ExitModeConfig current() {
        return ALL;
    }

    /** The lowercase name used in reports and analytics parameters, e.g. "all". */
    String modeName() {
        return modeName;
    }
}
