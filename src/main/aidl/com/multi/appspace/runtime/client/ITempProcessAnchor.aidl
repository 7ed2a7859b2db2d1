package com.multi.appspace.runtime.client;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * The temp-process anchor of a guest process slot, which the host binds to hold the slot's
 * process: it confirms a ticket that the runtime's activity manager prepared, naming this process
 * instance and its pid; the receiver gets the manager's answer.
 */
interface ITempProcessAnchor {
    void confirm(IBinder ticket, in ResultReceiver receiver);

    /** Confirms the ticket with the identity of an earlier answer (a replay probe). */
    void confirmSnapshotForGuestProbe(IBinder ticket, in Bundle oldResult, in ResultReceiver receiver);
}
