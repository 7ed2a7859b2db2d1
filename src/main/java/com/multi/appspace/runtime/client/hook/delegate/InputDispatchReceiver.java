package com.multi.appspace.runtime.client.hook.delegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the control commands (action com.multi.appspace.runtime.action.V2C_INPUT, extra "cmd")
 * for the fake activity runtime, the input probe and the tool ball, and answers each in the broadcast's result
 * data. A command from this process goes first over the v3 control channel to the process that
 * owns the target; one that came from there (remote) runs here.
 */
public class InputDispatchReceiver extends BroadcastReceiver {
    private static final String SOURCE = "v2c_input";

    @Override
    public void onReceive(Context context, Intent intent) {
        setResultData(resolveCommand(context, intent, false));
    }

    static String resolveCommand(Context context, Intent intent, boolean remote) {
        String cmd = intent.getStringExtra(ControlProtocol.EXTRA_COMMAND);
        if (!remote) {
            String routed = FakeAmsRouter.dispatchControl(context, intent, cmd);
            if (routed != null) {
                return routed;
            }
        }
        FakeActivityRuntime runtime = FakeActivityRuntime.getInstance();
        switch (String.valueOf(cmd)) {
            case "fake_ams_launch":
                return runtime.launchFromCommand(context, intent.getStringExtra(ControlProtocol.EXTRA_PACKAGE),
                        intent.getStringExtra(ControlProtocol.EXTRA_ACTIVITY), intent.getBooleanExtra("clear_stack", false));
            case "fake_ams_reset":
                return runtime.requestReset(SOURCE);
            case "fake_ams_finish":
                return runtime.finishFromCommand(SOURCE).message;
            case "fake_ams_back":
                return runtime.dispatchBackKey(SOURCE).message;
            case "fake_ams_dump":
                return runtime.dumpState();
            case "tap":
                return InputProbe.injectTap(SOURCE, intent.getIntExtra("x", 0), intent.getIntExtra("y", 0));
            case "text":
                return InputProbe.injectText(SOURCE, intent.getStringExtra("text"), intent.getStringExtra("mode"));
            case "back":
                return InputProbe.injectBack(SOURCE);
            case ControlProtocol.CMD_TOOL_BALL_ENABLE:
                return GuestSpaceBall.setToolBallEnabled(context, true);
            case ControlProtocol.CMD_TOOL_BALL_DISABLE:
                return GuestSpaceBall.setToolBallEnabled(context, false);
            case ControlProtocol.CMD_TOOL_BALL_STATUS:
                return GuestSpaceBall.getDebugInfo(context);
            default:
                return "unknown cmd=" + cmd;
        }
    }
}
