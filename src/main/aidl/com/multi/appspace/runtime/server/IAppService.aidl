package com.multi.appspace.runtime.server;

import com.multi.appspace.runtime.remote.memory.MemoryCheckResult;
import com.multi.appspace.runtime.remote.memory.MemoryFlags;
import com.multi.appspace.runtime.remote.memory.MemoryLimit;
import com.multi.appspace.runtime.remote.memory.MemoryScanResult;
import com.multi.appspace.runtime.remote.memory.ProcessEntry;
import com.multi.appspace.runtime.remote.memory.ProcessMemoryReport;

/**
 * Binder "memory" of the runtime server (client.ipc.EvraNiaClient): lists the memory agents of
 * guest processes, opens sessions on them and forwards the tool commands to the agent.
 */
interface IAppService {
    ProcessMemoryReport findAppEntry(long userId, String bundle);

    String getAppPath(long userId, String bundle);

    String simulateTouch(long userId, String bundle, double x, double y, double z, boolean requestStop);

    String dispatchMotion(long userId, String bundle, double x, double y, double z, boolean requestStop);

    String pauseApp(long userId, String bundle, boolean requestStop, double targetDistance);

    String sendSignal(long userId, String bundle, boolean requestStop, double targetDistance);

    String notifyEvent(long userId, String bundle, boolean requestStop, double targetDistance);

    void setPriority(int uid, int pid, int vpid);

    boolean isRunning(long userId, long value, int delta);

    String launchAppWithArgs(long userId, String bundle, String objectPart, String methodSignature,
            String payload, int searchHint, int offsetHint, String flags, boolean requestStop);

    void stopApp(long sessionId);

    String getSpaceState(long sessionId, String targetNeedle, int rowLimit);

    String getProcessId(long sessionId, int processId, int maxThreads);

    String getAppVersion(long sessionId, String bundle, int stateMask);

    String flyTo(long userId, String bundle);

    String getAppLabel(long sessionId, String bundle, int stateMask);

    List<MemoryLimit> listApps();

    List<MemoryFlags> listServices(long sessionId);

    String setVolume(long sessionId, String view, int overlay, float percentage);

    ProcessEntry queryProcessInfo(int pid, String threadName, String pattern, int scanSize);

    String probeGt(long sessionId, String bundle, String query, int limit);

    String queryMeta(long sessionId, String bundle, int stateMask);

    void bindCallback(int pid, int gid, int flags, String apkPath, String apkLib, IBinder callback);

    String getSpaceLog(long sessionId, String bundle, int stateMask);

    MemoryCheckResult openSpaceHandle(long userId, int pid, long targetAddr, int hookSize, int flags);

    MemoryScanResult getServiceInfo(long sessionId, int limit, int needleHex);

    String getUserData(long sessionId, String targetNeedle, int rowLimit, int flags);

    long getStartTime(long userId, int value);

    String setMuted(long userId, String bundle, boolean useCamera, boolean requestStop);

    String resumeApp(long sessionId, String bundle, boolean enabled, boolean requestStop);

    String injectEvent(long userId, String bundle, double x, double y, double z, boolean requestStop);
}
