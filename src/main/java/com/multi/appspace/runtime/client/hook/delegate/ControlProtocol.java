/*
 * Constants shared by both sides of an intent-based control channel: the action string, the extra
 * keys for a command, its target and owner identity and its result fields, the result codes and
 * the three tool-ball command names. Both ends must use the same strings, so changing a value
 * breaks the exchange.
 */
package com.multi.appspace.runtime.client.hook.delegate;

public final class ControlProtocol {
    public static final String ACTION_CONTROL_INTENT = "com.multi.appspace.runtime.extra.V3_CONTROL_INTENT";

    public static final String EXTRA_COMMAND = "cmd";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_ACTIVITY = "activity";
    public static final String EXTRA_OWNER_USER_ID = "ownerUserId";
    public static final String EXTRA_OWNER_VPID = "ownerVpid";
    public static final String EXTRA_OWNER_PID = "ownerPid";
    public static final String EXTRA_OWNER_PACKAGE = "ownerPackage";
    public static final String EXTRA_OWNER_PROCESS = "ownerProcess";
    public static final String EXTRA_HANDLED = "handled";
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ERROR_CLASS = "errorClass";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    /**
     * Zero means success, and each negative value marks a different failure kind: a general error
     * or an unsupported command.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_UNSUPPORTED = -2;

    public static final String CMD_TOOL_BALL_ENABLE = "tool_ball_enable";
    public static final String CMD_TOOL_BALL_DISABLE = "tool_ball_disable";
    public static final String CMD_TOOL_BALL_STATUS = "tool_ball_status";

    /**
     * Private constructor keeps this holder of constants from being instantiated.
     */
    private ControlProtocol() {}
}
