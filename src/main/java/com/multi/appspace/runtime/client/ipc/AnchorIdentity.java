package com.multi.appspace.runtime.client.ipc;

import android.os.IBinder;

/**
 * The identity of a temp-process anchor as the runtime's activity manager names it, once when it
 * prepares the anchor and again when the slot's process confirms it; the two must be equal.
 */
final class AnchorIdentity {

    private AnchorIdentity() {
    }

    /**
     * The anchor's identity as the binding pool compares it: the runtime's and the caller's tokens,
     * the target process's token and launch token, the user, and the slot (vpid), which the pool
     * keeps as the process id.
     */
    static final class ProcessIdentity extends ConnectionSession.ProcessIdentity {
        final int vpid;

        ProcessIdentity(IBinder runtimeToken, IBinder callerToken, IBinder targetToken,
                        String launchToken, int userId, int vpid) {
            super(runtimeToken, callerToken, targetToken, launchToken, vpid, userId);
            this.vpid = vpid;
        }
    }
}
