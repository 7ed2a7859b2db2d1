package com.multi.appspace.app.tools;

import android.text.TextUtils;

import com.multi.appspace.runtime.client.ipc.EvraNiaClient;
import com.multi.appspace.runtime.remote.memory.MemoryLimit;
import com.multi.appspace.runtime.remote.memory.ProcessEntry;
import com.multi.appspace.runtime.remote.memory.ProcessMemoryReport;

import java.util.List;

public final class AgentSelector {
    public static final int CODE_OK = 0;
    public static final int CODE_INVALID_INPUT = 1;
    public static final int CODE_NO_AGENT = 2;
    public static final int CODE_SESSION_FAILED = 3;
    public static final int CODE_SNAPSHOT_FAILED = 4;
    public static final int CODE_UNKNOWN = 5;

    private static final String LIBRARY_NAME = "libUnreal.so";
    private static final String[] GAME_PACKAGES = {
            "com.hottagames.nte",
            "com.hottagames.yh.laohu"
    };

    private AgentKey currentKey;


    public static final class SnapshotResult {
        public final boolean ok;
        public final int code;
        public final MemoryLimit agent;
        public final double snapshotX;
        public final double snapshotY;
        public final double snapshotZ;
        public final String message;

        private SnapshotResult(boolean ok, int code, MemoryLimit agent,
                               double snapshotX, double snapshotY, double snapshotZ, String message) {
            this.ok = ok;
            this.code = code;
            this.agent = agent;
            this.snapshotX = snapshotX;
            this.snapshotY = snapshotY;
            this.snapshotZ = snapshotZ;
            this.message = message;
        }

        static SnapshotResult failure(int code, MemoryLimit agent, String message) {
            return new SnapshotResult(false, code, agent, Double.NaN, Double.NaN, Double.NaN, message);
        }

        static SnapshotResult success(MemoryLimit agent, double x, double y, double z, String message) {
            return new SnapshotResult(true, CODE_OK, agent, x, y, z, message);
        }
    }

    public static final class ControlResult {
        public final boolean ok;
        public final int code;
        public final MemoryLimit agent;
        public final String message;
        public final String function;
        public final double coordX;
        public final double coordY;
        public final double coordZ;
        public final boolean strict;

        private ControlResult(boolean ok, int code, MemoryLimit agent, String message,
                              String function, double coordX, double coordY, double coordZ,
                              boolean strict) {
            this.ok = ok;
            this.code = code;
            this.agent = agent;
            this.message = message;
            this.function = function;
            this.coordX = coordX;
            this.coordY = coordY;
            this.coordZ = coordZ;
            this.strict = strict;
        }

        static ControlResult failure(int code, MemoryLimit agent, String message,
                                     double coordX, double coordY, double coordZ,
                                     boolean strict) {
            return new ControlResult(false, code, agent, message, "", coordX, coordY, coordZ, strict);
        }

        static ControlResult success(MemoryLimit agent, String message, String function,
                                     double coordX, double coordY, double coordZ,
                                     boolean strict) {
            return new ControlResult(true, CODE_OK, agent, message, function, coordX, coordY, coordZ, strict);
        }
    }

    public static String sanitizeMessage(String message) {
        if (TextUtils.isEmpty(message)) return "unknown error";
        int newline = message.indexOf('\n');
        String first = newline >= 0 ? message.substring(0, newline) : message;
        first = first.replace('|', ' ');
        if (first.length() > 220) return first.substring(0, 220) + "…";
        return first;
    }

    private synchronized AgentKey getCurrentKey() {
        return currentKey;
    }

    // Exact mode needs the same id and process; otherwise prefer the same process,
    // then the main process, then the most recently updated entry.
    private MemoryLimit matchAgent(List<MemoryLimit> agents, AgentKey key,
                                   boolean requireExactProcess) {
        if (key == null || TextUtils.isEmpty(key.packageName)) return null;
        MemoryLimit fallback = null;
        for (MemoryLimit agent : agents) {
            if (!isUsable(agent) || !TextUtils.equals(key.packageName, agent.reason)) continue;
            if (requireExactProcess) {
                if (key.agentId == agent.killLevel && TextUtils.equals(key.processName, agent.note)) {
                    return agent;
                }
                continue;
            }
            if (!TextUtils.isEmpty(key.processName)
                    && TextUtils.equals(key.processName, agent.note)) {
                return agent;
            }
            if (fallback == null
                    || (TextUtils.equals(agent.reason, agent.note)
                        && !TextUtils.equals(fallback.reason, fallback.note))
                    || (TextUtils.equals(agent.reason, agent.note)
                            == TextUtils.equals(fallback.reason, fallback.note)
                        && agent.lastUpdate > fallback.lastUpdate)) {
                fallback = agent;
            }
        }
        return fallback;
    }

    private static boolean isFiniteCoordinate(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static boolean isTpSuccess(String reply) {
        return reply != null && reply.startsWith("TP|1|");
    }

    public static boolean isMtp2Success(String reply) {
        return reply != null && reply.startsWith("MTP2|1|");
    }

    public static boolean isMtp3Success(String reply) {
        return reply != null && reply.startsWith("MTP3|1|");
    }

    public static boolean isUeCallSuccess(String reply) {
        return reply != null && reply.startsWith("UECALL|1|");
    }

    public static boolean isVehicleStateUnsupported(String reply) {
        return "vehicle_state_unsupported".equals(getErrorCode(reply));
    }

    private static int indexOfGamePackage(String packageName) {
        for (int i = 0; i < GAME_PACKAGES.length; i++) {
            if (TextUtils.equals(GAME_PACKAGES[i], packageName)) return i;
        }
        return GAME_PACKAGES.length;
    }

    public static String getField(String reply, String key) {
        if (TextUtils.isEmpty(reply) || TextUtils.isEmpty(key)) return "";
        String prefix = key + "=";
        for (String field : reply.split("\\|")) {
            if (field == null || !field.startsWith(prefix)) continue;
            int newline = field.indexOf('\n');
            return newline >= 0 ? field.substring(prefix.length(), newline)
                    : field.substring(prefix.length());
        }
        return "";
    }

    public static String getErrorCode(String reply) {
        if (reply == null || reply.length() == 0) return "";
        int newline = reply.indexOf('\n');
        String firstLine = newline >= 0 ? reply.substring(0, newline) : reply;
        String[] fields = firstLine.split("\\|", -1);
        return fields.length > 2 ? fields[2] : "";
    }

    private static int errorCodeFor(String reply) {
        return isVehicleStateUnsupported(reply) ? CODE_UNKNOWN : CODE_SNAPSHOT_FAILED;
    }

    private static boolean isUsable(MemoryLimit agent) {
        return agent != null && agent.active && agent.killLevel > 0 && !TextUtils.isEmpty(agent.reason);
    }

    public MemoryLimit selectAgent(MemoryLimit preferred) {
        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        if (agents == null || agents.isEmpty()) return null;
        AgentKey targetKey = preferred != null ? AgentKey.fromEntry(preferred) : getCurrentKey();
        MemoryLimit exact = matchAgent(agents, targetKey, true);
        if (exact != null) return exact;
        MemoryLimit sameGame = matchAgent(agents, targetKey, false);
        if (sameGame != null) return sameGame;
        // Lower priority wins: known package order first, main process before sub-processes.
        MemoryLimit best = null;
        int bestPriority = Integer.MAX_VALUE;
        for (MemoryLimit agent : agents) {
            if (!isUsable(agent)) continue;
            int idx = indexOfGamePackage(agent.reason);
            if (idx >= GAME_PACKAGES.length) continue;
            int priority = idx * 100;
            if (!TextUtils.equals(agent.reason, agent.note)) priority += 10;
            if (best == null || priority < bestPriority
                    || (priority == bestPriority && agent.lastUpdate > best.lastUpdate)) {
                best = agent;
                bestPriority = priority;
            }
        }
        return best;
    }

    public synchronized void rememberAgent(MemoryLimit agent) {
        currentKey = AgentKey.fromEntry(agent);
    }

    public SnapshotResult snapshot(MemoryLimit preferred) {
        MemoryLimit agent;
        try {
            agent = selectAgent(preferred);
        } catch (Throwable t) {
            return SnapshotResult.failure(CODE_NO_AGENT, null,
                    "select agent failed: " + sanitizeMessage(t.toString()));
        }
        if (agent == null) {
            return SnapshotResult.failure(CODE_NO_AGENT, null, "NTE agent unavailable");
        }
        rememberAgent(agent);

        ProcessEntry session;
        try {
            session = EvraNiaClient.getInstance().openSession(
                    agent.warnLevel, agent.reason, agent.note, agent.killLevel);
        } catch (Throwable t) {
            return SnapshotResult.failure(CODE_SESSION_FAILED, agent,
                    "openSession failed: " + sanitizeMessage(t.toString()));
        }
        if (session == null || session.state != 1 || session.id <= 0L) {
            String reason = session != null ? session.reason : "null session";
            return SnapshotResult.failure(CODE_SESSION_FAILED, agent,
                    "openSession failed: " + reason);
        }

        ProcessMemoryReport report;
        try {
            report = EvraNiaClient.getInstance().getUeSnapshot(session.id, LIBRARY_NAME);
        } catch (Throwable t) {
            return SnapshotResult.failure(CODE_SNAPSHOT_FAILED, agent,
                    "snapshot failed: " + sanitizeMessage(t.toString()));
        } finally {
            try {
                EvraNiaClient.getInstance().closeSession(session.id);
            } catch (Throwable ignored) {
            }
        }

        if (report == null || !report.success || !report.compressed
                || !isFiniteCoordinate(report.cpuPercent)
                || !isFiniteCoordinate(report.memPercent)
                || !isFiniteCoordinate(report.loadAverage)) {
            String detail = report != null ? report.errorDetail : "null snapshot";
            return SnapshotResult.failure(CODE_SNAPSHOT_FAILED, agent, detail);
        }

        return SnapshotResult.success(agent, report.cpuPercent, report.memPercent,
                report.loadAverage, report.errorDetail);
    }

    public ControlResult teleportUeCall(MemoryLimit preferred, double x, double y, double z,
                                       boolean strict) {
        if (!isFiniteCoordinate(x) || !isFiniteCoordinate(y) || !isFiniteCoordinate(z)) {
            return ControlResult.failure(CODE_INVALID_INPUT, null,
                    "UECALL|0|controller|libUnreal.so|invalid coordinates", x, y, z, strict);
        }
        MemoryLimit agent = selectAgent(preferred);
        if (agent == null) {
            return ControlResult.failure(CODE_NO_AGENT, null,
                    "UECALL|0|controller|libUnreal.so|NTE agent unavailable", x, y, z, strict);
        }
        rememberAgent(agent);
        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                agent.warnLevel, agent.reason, agent.note, agent.killLevel);
        if (session == null || session.state != 1 || session.id <= 0L) {
            String reason = session != null ? session.reason : "null session";
            return ControlResult.failure(CODE_SESSION_FAILED, agent,
                    "UECALL|0|controller|libUnreal.so|openSession failed: " + reason,
                    x, y, z, strict);
        }
        String reply;
        try {
            reply = EvraNiaClient.getInstance().teleportTo(
                    session.id, LIBRARY_NAME, x, y, z, strict);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
        if (isTpSuccess(reply)) {
            return ControlResult.success(agent, reply, getField(reply, "function"),
                    x, y, z, strict);
        }
        return ControlResult.failure(errorCodeFor(reply), agent, reply, x, y, z, strict);
    }

    public ControlResult teleportMtp2(MemoryLimit preferred, double x, double y, double z,
                                      boolean strict) {
        if (!isFiniteCoordinate(x) || !isFiniteCoordinate(y) || !isFiniteCoordinate(z)) {
            return ControlResult.failure(CODE_INVALID_INPUT, null,
                    "MTP2|0|controller|libUnreal.so|invalid coordinates", x, y, z, strict);
        }
        MemoryLimit agent = selectAgent(preferred);
        if (agent == null) {
            return ControlResult.failure(CODE_NO_AGENT, null,
                    "MTP2|0|controller|libUnreal.so|NTE agent unavailable", x, y, z, strict);
        }
        rememberAgent(agent);
        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                agent.warnLevel, agent.reason, agent.note, agent.killLevel);
        if (session == null || session.state != 1 || session.id <= 0L) {
            String reason = session != null ? session.reason : "null session";
            return ControlResult.failure(CODE_SESSION_FAILED, agent,
                    "MTP2|0|controller|libUnreal.so|openSession failed: " + reason,
                    x, y, z, strict);
        }
        String reply;
        try {
            reply = EvraNiaClient.getInstance().teleportLocationV2(
                    session.id, LIBRARY_NAME, x, y, z, strict);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
        if (isMtp2Success(reply)) {
            return ControlResult.success(agent, reply, getField(reply, "function"),
                    x, y, z, strict);
        }
        return ControlResult.failure(errorCodeFor(reply), agent, reply, x, y, z, strict);
    }

    public ControlResult teleportMtp3(MemoryLimit preferred, double x, double y, double z,
                                      boolean strict) {
        if (!isFiniteCoordinate(x) || !isFiniteCoordinate(y) || !isFiniteCoordinate(z)) {
            return ControlResult.failure(CODE_INVALID_INPUT, null,
                    "MTP3|0|controller|libUnreal.so|invalid coordinates", x, y, z, strict);
        }
        MemoryLimit agent = selectAgent(preferred);
        if (agent == null) {
            return ControlResult.failure(CODE_NO_AGENT, null,
                    "MTP3|0|controller|libUnreal.so|NTE agent unavailable", x, y, z, strict);
        }
        rememberAgent(agent);
        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                agent.warnLevel, agent.reason, agent.note, agent.killLevel);
        if (session == null || session.state != 1 || session.id <= 0L) {
            String reason = session != null ? session.reason : "null session";
            return ControlResult.failure(CODE_SESSION_FAILED, agent,
                    "MTP3|0|controller|libUnreal.so|openSession failed: " + reason,
                    x, y, z, strict);
        }
        String reply;
        try {
            reply = EvraNiaClient.getInstance().teleportLocationFlyV3(
                    session.id, LIBRARY_NAME, x, y, z, strict);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
        if (isMtp3Success(reply)) {
            return ControlResult.success(agent, reply, getField(reply, "function"),
                    x, y, z, strict);
        }
        return ControlResult.failure(errorCodeFor(reply), agent, reply, x, y, z, strict);
    }

    public ControlResult teleportUeCallStrict(MemoryLimit preferred, double x, double y, double z) {
        return teleportUeCall(preferred, x, y, z, true);
    }

    private static final class AgentKey {
        final int agentId;
        final String packageName;
        final String processName;

        AgentKey(int agentId, String packageName, String processName) {
            this.agentId = agentId;
            this.packageName = packageName;
            this.processName = processName;
        }

        static AgentKey fromEntry(MemoryLimit agent) {
            return agent != null ? new AgentKey(agent.killLevel, agent.reason, agent.note) : null;
        }
    }
}
