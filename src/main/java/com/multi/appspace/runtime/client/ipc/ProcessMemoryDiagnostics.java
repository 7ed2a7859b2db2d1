package com.multi.appspace.runtime.client.ipc;

import android.os.Process;
import android.os.RemoteException;

import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.server.IProcessMemoryDiagnosticsBroker;

/**
 * The guest side of the server's "process-memory-diagnostics" broker: tells it of this process's
 * memory-trim callbacks, named by the process's launch token.
 */
public final class ProcessMemoryDiagnostics {
    private static final ProcessMemoryDiagnostics INSTANCE = new ProcessMemoryDiagnostics();

    private ProcessMemoryDiagnostics() {
    }

    public static ProcessMemoryDiagnostics getInstance() {
        return INSTANCE;
    }

    /** Passes a trim level (-1 for low memory) to the broker; without the broker nothing is sent. */
    public void noteTrimMemory(String launchToken, int level, long wallClockMs, long elapsedRealtimeMs) {
        IProcessMemoryDiagnosticsBroker broker = IProcessMemoryDiagnosticsBroker.Stub.asInterface(
                RuntimeProviderUris.getService("process-memory-diagnostics"));
        if (broker == null) {
            return;
        }
        try {
            broker.noteTrimMemory(Process.myPid(), launchToken, level, wallClockMs, elapsedRealtimeMs);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }
}
