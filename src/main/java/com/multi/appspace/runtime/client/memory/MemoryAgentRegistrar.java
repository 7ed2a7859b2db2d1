package com.multi.appspace.runtime.client.memory;

import android.os.Process;

import com.multi.appspace.runtime.client.ipc.EvraNiaClient;

/**
 * Creates the memory agent of a guest process as the guest app is bound there, and registers it
 * with the runtime server's "memory" broker, which passes the tools' commands to it.
 */
public final class MemoryAgentRegistrar {
    private MemoryAgentRegistrar() {
    }

    public static void register(int userId, int vpid, String packageName, String processName) {
        MemoryAgent agent = new MemoryAgent();
        // setSession stores its third argument as the package and its fourth as the process.
        agent.setSession(userId, Process.myPid(), packageName, processName);
        EvraNiaClient.getInstance().registerAgent(userId, vpid, Process.myPid(), packageName, processName, agent);
    }
}
