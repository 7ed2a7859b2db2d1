package com.multi.appspace.runtime.client.hook.delegate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SharedMemory;

import com.multi.appspace.runtime.client.IV3ControlEndpoint;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.V3ControlClient;

/**
 * Readies this process for the fake activity runtime's launches: the activity-client hook answers
 * the fake tokens, and the process's control endpoint registers with the v3 control broker once
 * the launch that asked has bound the guest, so control commands for its package reach it. A
 * second registration from the same process replaces the first.
 */
final class ProcessBootstrap {
    private ProcessBootstrap() {
    }

    static void install() {
        ActivityClientHook.install();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                V3ControlClient.getInstance().registerEndpoint(new ControlEndpoint());
            }
        });
    }

    /** Runs the broker's commands here as the input dispatch receiver does for a remote sender. */
    private static final class ControlEndpoint extends IV3ControlEndpoint.Stub {
        @Override
        public Bundle execute(Bundle request) {
            request.setClassLoader(Intent.class.getClassLoader());
            Intent intent = request.getParcelable(ControlProtocol.ACTION_CONTROL_INTENT);
            if (intent == null) {
                intent = new Intent().putExtras(request);
            }
            Bundle result = new Bundle();
            result.putString(ControlProtocol.EXTRA_MESSAGE,
                    InputDispatchReceiver.resolveCommand(SpaceRuntime.get().getContext(), intent, true));
            return result;
        }

        @Override
        public Bundle getStatus() {
            Bundle status = new Bundle();
            status.putString(ControlProtocol.EXTRA_MESSAGE, FakeActivityRuntime.getInstance().dumpState());
            return status;
        }

        /** This process captures no frames. */
        @Override
        public SharedMemory openFrameMemory() {
            return null;
        }
    }
}
