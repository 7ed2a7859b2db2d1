/*
 * Anchor extra keys are formed by appending a suffix to RuntimeProtocol.PACKAGE_NAME followed by
 * ".extra.ANCHOR_"; EXTRA_ANCHOR_STATUS, for example, ends in ".extra.ANCHOR_STATUS", so
 * RuntimeProtocol.isExtraKey accepts every one of them. State and mode values are bare strings
 * with no prefix. All fields are compile-time constants and are inlined into callers.
 */
package app.runtime.protocol;

/** Extra keys, states and modes for anchors. */
public final class AnchorProtocol {
    private static final String ANCHOR_PREFIX = RuntimeProtocol.PACKAGE_NAME + ".extra.ANCHOR_";
    public static final String EXTRA_ANCHOR_STATUS = ANCHOR_PREFIX + "STATUS";
    public static final String EXTRA_ANCHOR_TICKET = ANCHOR_PREFIX + "TICKET";
    public static final String EXTRA_ANCHOR_CALLER_TOKEN = ANCHOR_PREFIX + "CALLER_TOKEN";
    public static final String EXTRA_ANCHOR_TARGET_TOKEN = ANCHOR_PREFIX + "TARGET_TOKEN";
    public static final String EXTRA_ANCHOR_RUNTIME_TOKEN = ANCHOR_PREFIX + "RUNTIME_TOKEN";
    public static final String EXTRA_ANCHOR_COLD = ANCHOR_PREFIX + "COLD";
    public static final String EXTRA_ANCHOR_PROCESS_INSTANCE = ANCHOR_PREFIX + "PROCESS_INSTANCE";
    public static final String EXTRA_ANCHOR_APP_THREAD = ANCHOR_PREFIX + "APP_THREAD";
    public static final String EXTRA_ANCHOR_EXPECTED_PID = ANCHOR_PREFIX + "EXPECTED_PID";
    public static final String EXTRA_ANCHOR_REASON = ANCHOR_PREFIX + "REASON";
    public static final String EXTRA_ANCHOR_DEADLINE = ANCHOR_PREFIX + "DEADLINE";
    public static final String EXTRA_ANCHOR_GUEST_PROBE_H5_MODE = ANCHOR_PREFIX + "GUEST_PROBE_H5_MODE";
    public static final String STATE_PREPARED = "PREPARED";
    public static final String STATE_READY = "READY";
    public static final String STATE_INVALIDATED = "INVALIDATED";
    public static final String STATE_OUT_OF_SCOPE = "OUT_OF_SCOPE";
    public static final String STATE_REJECTED = "REJECTED";
    public static final String MODE_CAPTURE = "capture";
    public static final String MODE_REPLAY = "replay";
    /**
     * Measured in milliseconds, so 10000L is ten seconds; the L suffix makes it a long.
     */
    public static final long TIMEOUT_MILLIS = 10000L;
    /**
     * 32 is the width of a Java int.
     */
    public static final int BITS_PER_WORD = 32;

    private AnchorProtocol() {}
}
