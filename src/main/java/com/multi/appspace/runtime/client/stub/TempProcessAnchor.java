package com.multi.appspace.runtime.client.stub;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.multi.appspace.runtime.client.ITempProcessAnchor;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;

import app.runtime.protocol.AnchorProtocol;

/**
 * The temp-process anchor of guest process slot N, a service in process ":pN" that the host binds
 * to hold that process while it binds a guest service there ({@code AnchorClient}). Binding it
 * starts the process when it is not running; the anchor confirms the ticket that the runtime's
 * activity manager prepared for the slot with its pid and this process instance, and the manager
 * answers the confirm's receiver.
 */
public abstract class TempProcessAnchor extends Service {
    /** This process instance: a process that starts again has another. */
    private static final IBinder PROCESS_INSTANCE = new Binder();

    /** The anchor service class of a slot, 0..49. */
    public static Class<?> forSlot(int slot) {
        try {
            return Class.forName(TempProcessAnchor.class.getName() + "$C" + slot);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no anchor slot " + slot, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        int pid = Process.myPid();
        return new ITempProcessAnchor.Stub() {
            @Override
            public void confirm(IBinder ticket, ResultReceiver receiver) throws RemoteException {
                report(ticket, new Bundle(), receiver);
            }

            @Override
            public void confirmSnapshotForGuestProbe(IBinder ticket, Bundle oldResult,
                                                     ResultReceiver receiver) throws RemoteException {
                report(ticket, new Bundle(oldResult), receiver);
            }

            private void report(IBinder ticket, Bundle identity, ResultReceiver receiver)
                    throws RemoteException {
                identity.putBinder(AnchorProtocol.EXTRA_ANCHOR_PROCESS_INSTANCE, PROCESS_INSTANCE);
                ActivityManagerClient.getInstance().reportTempProcessAnchor2(ticket, pid, identity, receiver);
            }
        };
    }

    public static class C0 extends TempProcessAnchor {
    }

    public static class C1 extends TempProcessAnchor {
    }

    public static class C2 extends TempProcessAnchor {
    }

    public static class C3 extends TempProcessAnchor {
    }

    public static class C4 extends TempProcessAnchor {
    }

    public static class C5 extends TempProcessAnchor {
    }

    public static class C6 extends TempProcessAnchor {
    }

    public static class C7 extends TempProcessAnchor {
    }

    public static class C8 extends TempProcessAnchor {
    }

    public static class C9 extends TempProcessAnchor {
    }

    public static class C10 extends TempProcessAnchor {
    }

    public static class C11 extends TempProcessAnchor {
    }

    public static class C12 extends TempProcessAnchor {
    }

    public static class C13 extends TempProcessAnchor {
    }

    public static class C14 extends TempProcessAnchor {
    }

    public static class C15 extends TempProcessAnchor {
    }

    public static class C16 extends TempProcessAnchor {
    }

    public static class C17 extends TempProcessAnchor {
    }

    public static class C18 extends TempProcessAnchor {
    }

    public static class C19 extends TempProcessAnchor {
    }

    public static class C20 extends TempProcessAnchor {
    }

    public static class C21 extends TempProcessAnchor {
    }

    public static class C22 extends TempProcessAnchor {
    }

    public static class C23 extends TempProcessAnchor {
    }

    public static class C24 extends TempProcessAnchor {
    }

    public static class C25 extends TempProcessAnchor {
    }

    public static class C26 extends TempProcessAnchor {
    }

    public static class C27 extends TempProcessAnchor {
    }

    public static class C28 extends TempProcessAnchor {
    }

    public static class C29 extends TempProcessAnchor {
    }

    public static class C30 extends TempProcessAnchor {
    }

    public static class C31 extends TempProcessAnchor {
    }

    public static class C32 extends TempProcessAnchor {
    }

    public static class C33 extends TempProcessAnchor {
    }

    public static class C34 extends TempProcessAnchor {
    }

    public static class C35 extends TempProcessAnchor {
    }

    public static class C36 extends TempProcessAnchor {
    }

    public static class C37 extends TempProcessAnchor {
    }

    public static class C38 extends TempProcessAnchor {
    }

    public static class C39 extends TempProcessAnchor {
    }

    public static class C40 extends TempProcessAnchor {
    }

    public static class C41 extends TempProcessAnchor {
    }

    public static class C42 extends TempProcessAnchor {
    }

    public static class C43 extends TempProcessAnchor {
    }

    public static class C44 extends TempProcessAnchor {
    }

    public static class C45 extends TempProcessAnchor {
    }

    public static class C46 extends TempProcessAnchor {
    }

    public static class C47 extends TempProcessAnchor {
    }

    public static class C48 extends TempProcessAnchor {
    }

    public static class C49 extends TempProcessAnchor {
    }
}
