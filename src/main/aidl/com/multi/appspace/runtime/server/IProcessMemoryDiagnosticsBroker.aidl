package com.multi.appspace.runtime.server;

/**
 * Binder "process-memory-diagnostics" of the runtime server. Guest processes register their
 * memory agent with it and forward their trim-memory callbacks. One-way: the broker takes the
 * caller's identity from Binder and never answers.
 */
oneway interface IProcessMemoryDiagnosticsBroker {
    void registerAgent(int userId, int uid, int virtualPid, int pid, String packageName,
            String processName, String launchToken, long launchTime, long launchElapsedTime,
            boolean bound, IBinder agent);

    void unregisterAgent(int pid);

    void noteTrimMemory(int pid, String launchToken, int level, long uptimeClock,
            long elapsedRealtime);
}
