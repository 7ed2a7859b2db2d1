package com.multi.appspace.runtime.client.ipc;

import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import com.multi.appspace.runtime.client.IProcessMemoryDiagnosticsAgent;
import com.multi.appspace.runtime.client.IProcessMemoryDiagnosticsCallback;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.memory.MemoryProbe;
import com.multi.appspace.runtime.server.IProcessMemoryDiagnosticsBroker;

/**
 * The guest side of the server's "process-memory-diagnostics" broker: registers this process's
 * memory agent and tells the broker of its memory-trim callbacks, named by the process's launch
 * token.
 */
public final class ProcessMemoryDiagnostics {
    private static final ProcessMemoryDiagnostics INSTANCE = new ProcessMemoryDiagnostics();

    private ProcessMemoryDiagnostics() {
    }

    public static ProcessMemoryDiagnostics getInstance() {
        return INSTANCE;
    }

    private static IProcessMemoryDiagnosticsBroker getService() {
        return IProcessMemoryDiagnosticsBroker.Stub.asInterface(
                RuntimeProviderUris.getService("process-memory-diagnostics"));
    }

    /**
     * Registers the agent that answers the collector's requests with a memory snapshot of this
     * process (MemoryProbe). The start ticks are not known here (0); the process's start in elapsed
     * time names it with its launch token.
     */
    public void registerAgent(int userId, int vuid, int vpid, String packageName, String processName,
                              String launchToken) {
        IProcessMemoryDiagnosticsBroker broker = getService();
        if (broker == null) {
            return;
        }
        long registeredUptime = SystemClock.uptimeMillis();
        IProcessMemoryDiagnosticsAgent agent = new IProcessMemoryDiagnosticsAgent.Stub() {
            @Override
            public void requestProcessMemory(long requestId, IProcessMemoryDiagnosticsCallback callback)
                    throws RemoteException {
                callback.onSnapshot(MemoryProbe.probe(requestId, userId, vuid, packageName, processName,
                        registeredUptime));
            }
        };
        try {
            broker.registerAgent(userId, vuid, vpid, Process.myPid(), packageName, processName, launchToken,
                    0L, Process.getStartElapsedRealtime(), true, agent.asBinder());
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    /** Passes a trim level (-1 for low memory) to the broker; without the broker nothing is sent. */
    public void noteTrimMemory(String launchToken, int level, long wallClockMs, long elapsedRealtimeMs) {
        IProcessMemoryDiagnosticsBroker broker = getService();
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
