package com.multi.appspace.runtime.server.memory;

import android.os.IBinder;
import android.os.RemoteException;

import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.remote.memory.MemoryCheckResult;
import com.multi.appspace.runtime.remote.memory.MemoryFlags;
import com.multi.appspace.runtime.remote.memory.MemoryLimit;
import com.multi.appspace.runtime.remote.memory.MemoryScanResult;
import com.multi.appspace.runtime.remote.memory.ProcessEntry;
import com.multi.appspace.runtime.remote.memory.ProcessMemoryReport;
import com.multi.appspace.runtime.server.IAppService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Broker between the tools client (client.ipc.EvraNiaClient) and the memory agents of running
 * guest processes, registered as "memory". A guest process registers its agent
 * (client.IAppService) as it starts; a tool lists the agents, opens a session on one (by its
 * package and pid), sends its commands, which the broker passes to that agent, and closes the
 * session. An agent leaves when its process dies or unregisters it.
 */
public class MemoryBroker extends IAppService.Stub {
    private static final String TAG = "MemoryBroker";
    private static final MemoryBroker INSTANCE = new MemoryBroker();

    /** The registered agents by the pid of their process, in registration order. */
    private final Map<Integer, Agent> agents = new LinkedHashMap<>();
    private final Map<Long, Agent> sessions = new HashMap<>();
    private long nextSessionId = 1L;

    private MemoryBroker() {
    }

    public static MemoryBroker getInstance() {
        return INSTANCE;
    }

    /** A guest process's agent: its user, virtual pid, pid, package and process. */
    @Override
    public void bindCallback(int userId, int vpid, int pid, String packageName, String processName,
                             IBinder callback) {
        if (callback == null) {
            return;
        }
        Agent agent = new Agent(userId, vpid, pid, packageName, processName, callback);
        try {
            callback.linkToDeath(agent, 0);
        } catch (RemoteException e) {
            return;
        }
        synchronized (this) {
            Agent previous = agents.put(pid, agent);
            if (previous != null) {
                previous.callback.unlinkToDeath(previous, 0);
                sessions.values().removeIf(sessionAgent -> sessionAgent == previous);
            }
        }
        LogHelper.info(TAG, "agent registered userId=%d vpid=%d pid=%d package=%s process=%s",
                userId, vpid, pid, packageName, processName);
    }

    @Override
    public synchronized void setPriority(int userId, int pid, int vpid) {
        Agent agent = agents.get(pid);
        if (agent != null && agent.vpid == vpid) {
            remove(agent);
        }
    }

    @Override
    public synchronized List<MemoryLimit> listApps() {
        List<MemoryLimit> list = new ArrayList<>();
        for (Agent agent : agents.values()) {
            MemoryLimit entry = new MemoryLimit();
            entry.warnLevel = agent.userId;
            entry.criticalLevel = agent.vpid;
            entry.killLevel = agent.pid;
            entry.reason = agent.packageName;
            entry.note = agent.processName;
            entry.lastUpdate = agent.registeredAt;
            entry.active = agent.callback.isBinderAlive();
            list.add(entry);
        }
        return list;
    }

    /** Opens a session on the agent of the package in the pid's process, else of the package. */
    @Override
    public synchronized ProcessEntry queryProcessInfo(int userId, String packageName, String processName, int pid) {
        Agent target = agents.get(pid);
        if (target == null || !target.packageName.equals(packageName)) {
            target = null;
            for (Agent agent : agents.values()) {
                if (agent.userId == userId && agent.packageName.equals(packageName)) {
                    target = agent;
                    break;
                }
            }
        }
        if (target == null) {
            return ProcessEntry.forReason("no agent for " + packageName + " pid=" + pid);
        }
        ProcessEntry session = new ProcessEntry();
        session.id = nextSessionId++;
        session.pid = target.pid;
        session.processName = target.processName;
        session.packageName = target.packageName;
        session.state = ProcessEntry.MODE_ACTIVE;
        session.reason = "ok";
        sessions.put(session.id, target);
        return session;
    }

    @Override
    public void stopApp(long sessionId) throws RemoteException {
        Agent agent;
        synchronized (this) {
            agent = sessions.remove(sessionId);
        }
        if (agent != null) {
            agent.service.releaseLock(sessionId);
        }
    }

    @Override
    public List<MemoryFlags> listServices(long sessionId) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.getMemoryItems() : new ArrayList<MemoryFlags>();
    }

    @Override
    public String getSpaceState(long sessionId, String filter, int maxRows) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.getDisplayName(filter, maxRows)
                : "maps_dump " + noSession(sessionId);
    }

    @Override
    public String getProcessId(long sessionId, int maxThreads, int maxFrames) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.getRegionInfo(maxThreads, maxFrames)
                : "thread_dump " + noSession(sessionId);
    }

    @Override
    public ProcessMemoryReport findAppEntry(long sessionId, String module) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.getMemoryEntry(module)
                : ProcessMemoryReport.failure(module, noSession(sessionId));
    }

    @Override
    public String getAppPath(long sessionId, String module) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.loadToken(module) : failure("QUEST", module, sessionId);
    }

    @Override
    public String simulateTouch(long sessionId, String module, double x, double y, double z, boolean dryRun)
            throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.computeHash(module, x, y, z, dryRun)
                : failure("MTP2", module, sessionId);
    }

    @Override
    public String dispatchMotion(long sessionId, String module, double x, double y, double z, boolean dryRun)
            throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.computeOffset(module, x, y, z, dryRun)
                : failure("MTP3", module, sessionId);
    }

    @Override
    public String injectEvent(long sessionId, String module, double x, double y, double z, boolean dryRun)
            throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.computeTileKey(module, x, y, z, dryRun)
                : failure("TP", module, sessionId);
    }

    @Override
    public String pauseApp(long sessionId, String module, boolean dryRun, double maxDistance)
            throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.buildPath(module, dryRun, maxDistance)
                : failure("QTP", module, sessionId);
    }

    @Override
    public String sendSignal(long sessionId, String module, boolean dryRun, double maxDistance)
            throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.mergeTag(module, dryRun, maxDistance)
                : failure("QTP2", module, sessionId);
    }

    @Override
    public String notifyEvent(long sessionId, String module, boolean dryRun, double maxDistance)
            throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.encodeEntry(module, dryRun, maxDistance)
                : failure("QTP3", module, sessionId);
    }

    @Override
    public String launchAppWithArgs(long sessionId, String module, String objectName, String functionName,
                                    String processEvent, int peIndex, int paramSize, String hexValue,
                                    boolean dryRun) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.renderSummary(module, objectName, functionName, processEvent,
                peIndex, paramSize, hexValue, dryRun) : failure("UECALL", module, sessionId);
    }

    @Override
    public String getAppVersion(long sessionId, String module, int maxRows) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.findTitle(module, maxRows) : failure("QUESTDUMP", module, sessionId);
    }

    @Override
    public String getAppLabel(long sessionId, String module, int maxRows) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.queryLabel(module, maxRows) : failure("QHOOK", module, sessionId);
    }

    @Override
    public String getSpaceLog(long sessionId, String module, int maxRows) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.findKeyword(module, maxRows) : failure("QTARGET", module, sessionId);
    }

    @Override
    public String setVolume(long sessionId, String module, int maxRows, float radius) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.listNearbyObjects(module, maxRows, radius)
                : failure("META", module, sessionId);
    }

    @Override
    public String queryMeta(long sessionId, String module, int maxRows) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.lookupCode(module, maxRows) : failure("META", module, sessionId);
    }

    @Override
    public String probeGt(long sessionId, String module, String mode, int durationMs) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.fetchPagePath(module, mode, durationMs)
                : failure("GTPROBE", module, sessionId);
    }

    @Override
    public String getUserData(long sessionId, String text, int maxRows, int maxBytesMb) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.resolveAlias(text, maxRows, maxBytesMb)
                : "TEXTSEARCH|0|broker|" + noSession(sessionId);
    }

    @Override
    public String flyTo(long sessionId, String module) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.readConfig(module) : failure("FLY", module, sessionId);
    }

    @Override
    public String setMuted(long sessionId, String module, boolean enable, boolean dryRun) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.convertTag(module, enable, dryRun) : failure("FLY", module, sessionId);
    }

    @Override
    public String resumeApp(long sessionId, String module, boolean enable, boolean dryRun) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.loadSetting(module, enable, dryRun) : failure("GOD", module, sessionId);
    }

    @Override
    public MemoryCheckResult openSpaceHandle(long sessionId, int sleepMs, long jumpMs, int randomBase,
                                             int randomStep) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.getMemoryBlock(sleepMs, jumpMs, randomBase, randomStep)
                : MemoryCheckResult.failure(noSession(sessionId));
    }

    @Override
    public MemoryScanResult getServiceInfo(long sessionId, int value, int maxChecks) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.getMemoryRegion(value, maxChecks)
                : MemoryScanResult.failure(value, noSession(sessionId));
    }

    @Override
    public boolean isRunning(long sessionId, long address, int value) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null && agent.service.isLocked(address, value);
    }

    @Override
    public long getStartTime(long sessionId, int value) throws RemoteException {
        Agent agent = session(sessionId);
        return agent != null ? agent.service.getSequence(value) : 0L;
    }

    private synchronized Agent session(long sessionId) {
        return sessions.get(sessionId);
    }

    private synchronized void remove(Agent agent) {
        if (agents.get(agent.pid) == agent) {
            agents.remove(agent.pid);
            agent.callback.unlinkToDeath(agent, 0);
        }
        sessions.values().removeIf(sessionAgent -> sessionAgent == agent);
    }

    private static String failure(String tag, String module, long sessionId) {
        return tag + "|0|broker|" + module + "|" + noSession(sessionId);
    }

    private static String noSession(long sessionId) {
        return "no agent session " + sessionId;
    }

    private final class Agent implements IBinder.DeathRecipient {
        final int userId;
        final int vpid;
        final int pid;
        final String packageName;
        final String processName;
        final IBinder callback;
        final com.multi.appspace.runtime.client.IAppService service;
        final long registeredAt = System.currentTimeMillis();

        Agent(int userId, int vpid, int pid, String packageName, String processName, IBinder callback) {
            this.userId = userId;
            this.vpid = vpid;
            this.pid = pid;
            this.packageName = packageName != null ? packageName : "";
            this.processName = processName != null ? processName : "";
            this.callback = callback;
            this.service = com.multi.appspace.runtime.client.IAppService.Stub.asInterface(callback);
        }

        @Override
        public void binderDied() {
            LogHelper.info(TAG, "agent died pid=%d package=%s", pid, packageName);
            remove(this);
        }
    }
}
