package com.multi.appspace.runtime.server;

import com.multi.appspace.runtime.remote.memory.MemoryCheckResult;
import com.multi.appspace.runtime.remote.memory.MemoryFlags;
import com.multi.appspace.runtime.remote.memory.MemoryLimit;
import com.multi.appspace.runtime.remote.memory.MemoryScanResult;
import com.multi.appspace.runtime.remote.memory.ProcessEntry;
import com.multi.appspace.runtime.remote.memory.ProcessMemoryReport;

/**
 * Binder "memory" of the runtime server (client.ipc.EvraNiaClient): guest processes register
 * their memory agents (bindCallback; setPriority unregisters); it lists them (listApps), opens
 * sessions on them (queryProcessInfo, closed by stopApp) and forwards the tool commands to the
 * session's agent.
 */
interface IAppService {
    ProcessMemoryReport findAppEntry(long sessionId, String bundle);

    String getAppPath(long sessionId, String bundle);

    String simulateTouch(long sessionId, String bundle, double x, double y, double z, boolean requestStop);

    String dispatchMotion(long sessionId, String bundle, double x, double y, double z, boolean requestStop);

    String pauseApp(long sessionId, String bundle, boolean requestStop, double targetDistance);

    String sendSignal(long sessionId, String bundle, boolean requestStop, double targetDistance);

    String notifyEvent(long sessionId, String bundle, boolean requestStop, double targetDistance);

    void setPriority(int userId, int pid, int vpid);

    boolean isRunning(long sessionId, long value, int delta);

    String launchAppWithArgs(long sessionId, String bundle, String objectPart, String methodSignature,
            String payload, int searchHint, int offsetHint, String flags, boolean requestStop);

    void stopApp(long sessionId);

    String getSpaceState(long sessionId, String targetNeedle, int rowLimit);

    String getProcessId(long sessionId, int maxThreads, int maxFrames);

    String getAppVersion(long sessionId, String bundle, int stateMask);

    String flyTo(long sessionId, String bundle);

    String getAppLabel(long sessionId, String bundle, int stateMask);

    List<MemoryLimit> listApps();

    List<MemoryFlags> listServices(long sessionId);

    String setVolume(long sessionId, String view, int overlay, float percentage);

    ProcessEntry queryProcessInfo(int userId, String packageName, String processName, int pid);

    String probeGt(long sessionId, String bundle, String query, int limit);

    String queryMeta(long sessionId, String bundle, int stateMask);

    void bindCallback(int userId, int vpid, int pid, String packageName, String processName,
            IBinder callback);

    String getSpaceLog(long sessionId, String bundle, int stateMask);

    MemoryCheckResult openSpaceHandle(long sessionId, int pid, long targetAddr, int hookSize, int flags);

    MemoryScanResult getServiceInfo(long sessionId, int limit, int needleHex);

    String getUserData(long sessionId, String targetNeedle, int rowLimit, int flags);

    long getStartTime(long sessionId, int value);

    String setMuted(long sessionId, String bundle, boolean useCamera, boolean requestStop);

    String resumeApp(long sessionId, String bundle, boolean enabled, boolean requestStop);

    String injectEvent(long sessionId, String bundle, double x, double y, double z, boolean requestStop);
}
