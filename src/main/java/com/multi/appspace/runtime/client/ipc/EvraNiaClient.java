package com.multi.appspace.runtime.client.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class EvraNiaClient {
    private static final String TAG = "EvraNia";
    private static final EvraNiaClient INSTANCE = new EvraNiaClient();

    private com.multi.appspace.runtime.server.IAppService serverProxy;

    private EvraNiaClient() {
    }

    private static String appendToFirstLine(String payload, String suffix) {
        if (TextUtils.isEmpty(payload) || TextUtils.isEmpty(suffix)) {
            return payload;
        }
        int separator = payload.indexOf('\n');
        if (separator < 0) {
            return payload + "|" + suffix;
        }
        return payload.substring(0, separator) + "|" + suffix + payload.substring(separator);
    }

    private static String firstLine(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return "";
        }
        int separator = payload.indexOf('\n');
        return separator >= 0 ? payload.substring(0, separator) : payload;
    }

    public static EvraNiaClient getInstance() {
        return INSTANCE;
    }

    public com.multi.appspace.runtime.remote.memory.ProcessMemoryReport getUeSnapshot(long userId, String bundle) {
        try {
            com.multi.appspace.runtime.remote.memory.ProcessMemoryReport report = getServer().findAppEntry(userId, bundle);
            return report != null ? report : com.multi.appspace.runtime.remote.memory.ProcessMemoryReport.failure(bundle, "remote returned null UE snapshot");
        } catch (RemoteException error) {
            return com.multi.appspace.runtime.remote.memory.ProcessMemoryReport.failure(bundle, "UE snapshot remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
        } catch (Throwable throwable) {
            return com.multi.appspace.runtime.remote.memory.ProcessMemoryReport.failure(bundle, "UE snapshot unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
        }
    }

    public String queryQuest(long userId, String bundle) {
        try {
            String result = getServer().getAppPath(userId, bundle);
            return result != null ? result : "QUEST|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "QUEST|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "QUEST|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String teleportLocationV2(long userId, String bundle, double x, double y, double z, boolean requestStop) {
        try {
            long totalStartAt = SystemClock.uptimeMillis();
            com.multi.appspace.runtime.server.IAppService server = getServer();
            long getServiceMs = SystemClock.uptimeMillis() - totalStartAt;
            long brokerBinderStartAt = SystemClock.uptimeMillis();
            String result = server.simulateTouch(userId, bundle, x, y, z, requestStop);
            long brokerBinderMs = SystemClock.uptimeMillis() - brokerBinderStartAt;
            String response = result != null ? result : "MTP2|0|manager|" + bundle + "|remote returned null";
            response = appendToFirstLine(
                    response,
                    "clientMs=getService:" + getServiceMs
                            + ",brokerBinder:" + brokerBinderMs
                            + ",total:" + (SystemClock.uptimeMillis() - totalStartAt)
            );
            Log.w(
                    TAG,
                    "MTP2_TIMING teleportHottaLocationFlyV2 sessionId=" + userId
                            + " module=" + bundle
                            + " xyz=" + x + "," + y + "," + z
                            + " dryRun=" + requestStop
                            + " result=" + firstLine(response)
            );
            return response;
        } catch (RemoteException error) {
            return "MTP2|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "MTP2|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String teleportLocationFlyV3(long userId, String bundle, double x, double y, double z, boolean requestStop) {
        try {
            long totalStartAt = SystemClock.uptimeMillis();
            com.multi.appspace.runtime.server.IAppService server = getServer();
            long getServiceMs = SystemClock.uptimeMillis() - totalStartAt;
            long brokerBinderStartAt = SystemClock.uptimeMillis();
            String result = server.dispatchMotion(userId, bundle, x, y, z, requestStop);
            long brokerBinderMs = SystemClock.uptimeMillis() - brokerBinderStartAt;
            String response = result != null ? result : "MTP3|0|manager|" + bundle + "|remote returned null";
            response = appendToFirstLine(
                    response,
                    "clientMs=getService:" + getServiceMs
                            + ",brokerBinder:" + brokerBinderMs
                            + ",total:" + (SystemClock.uptimeMillis() - totalStartAt)
            );
            Log.w(
                    TAG,
                    "MTP3_TIMING teleportHottaLocationFlyV3 sessionId=" + userId
                            + " module=" + bundle
                            + " xyz=" + x + "," + y + "," + z
                            + " dryRun=" + requestStop
                            + " result=" + firstLine(response)
            );
            return response;
        } catch (RemoteException error) {
            return "MTP3|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "MTP3|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String teleportQuestTarget(long userId, String bundle, boolean requestStop, double targetDistance) {
        try {
            long totalStartAt = SystemClock.uptimeMillis();
            com.multi.appspace.runtime.server.IAppService server = getServer();
            long getServiceMs = SystemClock.uptimeMillis() - totalStartAt;
            long brokerBinderStartAt = SystemClock.uptimeMillis();
            String result = server.pauseApp(userId, bundle, requestStop, targetDistance);
            long brokerBinderMs = SystemClock.uptimeMillis() - brokerBinderStartAt;
            String response = result != null ? result : "QTP|0|manager|" + bundle + "|remote returned null";
            response = appendToFirstLine(
                    response,
                    "clientMs=getService:" + getServiceMs
                            + ",brokerBinder:" + brokerBinderMs
                            + ",total:" + (SystemClock.uptimeMillis() - totalStartAt)
            );
            Log.w(
                    TAG,
                    "QTP_TIMING teleportHottaQuestTarget sessionId=" + userId
                            + " module=" + bundle
                            + " dryRun=" + requestStop
                            + " maxDistance=" + targetDistance
                            + " result=" + firstLine(response)
            );
            return response;
        } catch (RemoteException error) {
            return "QTP|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "QTP|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String teleportQuestTargetFlyV2(long userId, String bundle, boolean requestStop, double targetDistance) {
        try {
            long totalStartAt = SystemClock.uptimeMillis();
            com.multi.appspace.runtime.server.IAppService server = getServer();
            long getServiceMs = SystemClock.uptimeMillis() - totalStartAt;
            long brokerBinderStartAt = SystemClock.uptimeMillis();
            String result = server.sendSignal(userId, bundle, requestStop, targetDistance);
            long brokerBinderMs = SystemClock.uptimeMillis() - brokerBinderStartAt;
            String response = result != null ? result : "QTP2|0|manager|" + bundle + "|remote returned null";
            response = appendToFirstLine(
                    response,
                    "clientMs=getService:" + getServiceMs
                            + ",brokerBinder:" + brokerBinderMs
                            + ",total:" + (SystemClock.uptimeMillis() - totalStartAt)
            );
            Log.w(
                    TAG,
                    "QTP2_TIMING teleportHottaQuestTargetFlyV2 sessionId=" + userId
                            + " module=" + bundle
                            + " dryRun=" + requestStop
                            + " maxDistance=" + targetDistance
                            + " result=" + firstLine(response)
            );
            return response;
        } catch (RemoteException error) {
            return "QTP2|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "QTP2|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String teleportQuestTargetFlyV3(long userId, String bundle, boolean requestStop, double targetDistance) {
        try {
            long totalStartAt = SystemClock.uptimeMillis();
            com.multi.appspace.runtime.server.IAppService server = getServer();
            long getServiceMs = SystemClock.uptimeMillis() - totalStartAt;
            long brokerBinderStartAt = SystemClock.uptimeMillis();
            String result = server.notifyEvent(userId, bundle, requestStop, targetDistance);
            long brokerBinderMs = SystemClock.uptimeMillis() - brokerBinderStartAt;
            String response = result != null ? result : "QTP3|0|manager|" + bundle + "|remote returned null";
            response = appendToFirstLine(
                    response,
                    "clientMs=getService:" + getServiceMs
                            + ",brokerBinder:" + brokerBinderMs
                            + ",total:" + (SystemClock.uptimeMillis() - totalStartAt)
            );
            Log.w(
                    TAG,
                    "QTP3_TIMING teleportHottaQuestTargetFlyV3 sessionId=" + userId
                            + " module=" + bundle
                            + " dryRun=" + requestStop
                            + " maxDistance=" + targetDistance
                            + " result=" + firstLine(response)
            );
            return response;
        } catch (RemoteException error) {
            return "QTP3|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "QTP3|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public void unregisterAgent(int uid, int pid, int vpid) {
        try {
            getServer().setPriority(uid, pid, vpid);
        } catch (RemoteException error) {
            android.util.Log.i(TAG, "unregister agent remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
        } catch (Throwable throwable) {
            android.util.Log.i(TAG, "unregister agent unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
        }
    }

    public boolean writeDemoInt32(long userId, long value, int delta) {
        try {
            return getServer().isRunning(userId, value, delta);
        } catch (RemoteException error) {
            android.util.Log.i(TAG, "write demo int32 remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
            return false;
        } catch (Throwable throwable) {
            android.util.Log.i(TAG, "write demo int32 unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return false;
        }
    }

    public String sendUeCall(long userId, String bundle, String objectPart, String methodSignature, String payload, int searchHint, int offsetHint, String flags, boolean requestStop) {
        try {
            String result = getServer().launchAppWithArgs(userId, bundle, objectPart, methodSignature, payload, searchHint, offsetHint, flags, requestStop);
            return result != null ? result : "UECALL|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "UECALL|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "UECALL|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public void closeSession(long sessionId) {
        try {
            getServer().stopApp(sessionId);
        } catch (RemoteException error) {
            android.util.Log.i(TAG, "close session remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
        } catch (Throwable throwable) {
            android.util.Log.i(TAG, "close session unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
        }
    }

    public String dumpMaps(long sessionId, String targetNeedle, int rowLimit) {
        try {
            String result = getServer().getSpaceState(sessionId, targetNeedle, rowLimit);
            return result != null ? result : "maps_dump remote returned null";
        } catch (RemoteException error) {
            return "maps_dump remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "maps_dump unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String dumpThreads(long sessionId, int processId, int maxThreads) {
        try {
            String value = getServer().getProcessId(sessionId, processId, maxThreads);
            return value != null ? value : "thread_dump remote returned null";
        } catch (RemoteException error) {
            return "thread_dump remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "thread_dump unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String dumpQuests(long sessionId, String bundle, int stateMask) {
        try {
            String value = getServer().getAppVersion(sessionId, bundle, stateMask);
            return value != null ? value : "QUESTDUMP|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "QUESTDUMP|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "QUESTDUMP|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String flyToTarget(long userId, String bundle) {
        try {
            String result = getServer().flyTo(userId, bundle);
            return result != null ? result : "FLY|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "FLY|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "FLY|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    // Resolves the service proxy again when it is missing or its binder has died.
    public com.multi.appspace.runtime.server.IAppService getServer() {
        IInterface current = serverProxy;
        if (current == null || !current.asBinder().pingBinder()) {
            synchronized (EvraNiaClient.class) {
                serverProxy = IpcCast.cast(com.multi.appspace.runtime.server.IAppService.class, com.multi.appspace.runtime.server.IAppService.Stub.asInterface(RuntimeProviderUris.getService("memory")));
            }
        }
        return serverProxy;
    }

    public String queryHook(long sessionId, String bundle, int stateMask) {
        try {
            String result = getServer().getAppLabel(sessionId, bundle, stateMask);
            return result != null ? result : "QHOOK|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "QHOOK|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "QHOOK|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public List<com.multi.appspace.runtime.remote.memory.MemoryLimit> listAgents() {
        try {
            List<com.multi.appspace.runtime.remote.memory.MemoryLimit> entries = getServer().listApps();
            return entries != null ? entries : new ArrayList<com.multi.appspace.runtime.remote.memory.MemoryLimit>();
        } catch (RemoteException error) {
            android.util.Log.i(TAG, "list agents remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
            return new ArrayList<com.multi.appspace.runtime.remote.memory.MemoryLimit>();
        } catch (Throwable throwable) {
            android.util.Log.i(TAG, "list agents unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return new ArrayList<com.multi.appspace.runtime.remote.memory.MemoryLimit>();
        }
    }

    public List<com.multi.appspace.runtime.remote.memory.MemoryFlags> listRegions(long sessionId) {
        try {
            List<com.multi.appspace.runtime.remote.memory.MemoryFlags> regions = getServer().listServices(sessionId);
            return regions != null ? regions : new ArrayList<com.multi.appspace.runtime.remote.memory.MemoryFlags>();
        } catch (RemoteException error) {
            android.util.Log.i(TAG, "list regions remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
            return new ArrayList<com.multi.appspace.runtime.remote.memory.MemoryFlags>();
        } catch (Throwable throwable) {
            android.util.Log.i(TAG, "list regions unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return new ArrayList<com.multi.appspace.runtime.remote.memory.MemoryFlags>();
        }
    }

    public String getMeta(long sessionId, String view, int overlay, float percentage) {
        try {
            String value = getServer().setVolume(sessionId, view, overlay, percentage);
            return value != null ? value : "META|0|manager|" + view + "|0x0|0|0x0|0|0|0|" + percentage + "|0|remote returned null";
        } catch (RemoteException error) {
            return "META|0|manager|" + view + "|0x0|0|0x0|0|0|0|" + percentage + "|0|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "META|0|manager|" + view + "|0x0|0|0x0|0|0|0|" + percentage + "|0|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public com.multi.appspace.runtime.remote.memory.ProcessEntry openSession(int pid, String threadName, String pattern, int scanSize) {
        try {
            return getServer().queryProcessInfo(pid, threadName, pattern, scanSize);
        } catch (RemoteException error) {
            return com.multi.appspace.runtime.remote.memory.ProcessEntry.forReason(
                    "open session remote error " + error.getClass().getSimpleName() + ":" + error.getMessage()
            );
        } catch (Throwable throwable) {
            return com.multi.appspace.runtime.remote.memory.ProcessEntry.forReason(
                    "open session unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage()
            );
        }
    }

    public String probeGt(long sessionId, String bundle, String query, int limit) {
        try {
            String result = getServer().probeGt(sessionId, bundle, query, limit);
            return result != null ? result : "GTPROBE|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "GTPROBE|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "GTPROBE|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String queryMeta(long sessionId, String bundle, int stateMask) {
        try {
            String value = getServer().queryMeta(sessionId, bundle, stateMask);
            return value != null ? value : "META|0|manager|" + bundle + "|0x0|0|0x0|0x0|0|0|0|remote returned null";
        } catch (RemoteException error) {
            return "META|0|manager|" + bundle + "|0x0|0|0x0|0x0|0|0|0|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "META|0|manager|" + bundle + "|0x0|0|0x0|0x0|0|0|0|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public void registerAgent(int pid, int gid, int flags, String apkPath, String apkLib, com.multi.appspace.runtime.client.IAppService callback) {
        try {
            com.multi.appspace.runtime.server.IAppService server = getServer();
            IBinder callbackProxy = callback != null ? callback.asBinder() : null;
            server.bindCallback(pid, gid, flags, apkPath, apkLib, callbackProxy);
        } catch (RemoteException error) {
            android.util.Log.i(TAG, "register agent remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
        } catch (Throwable throwable) {
            android.util.Log.i(TAG, "register agent unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
        }
    }

    public String queryTarget(long sessionId, String bundle, int stateMask) {
        try {
            String result = getServer().getSpaceLog(sessionId, bundle, stateMask);
            return result != null ? result : "QTARGET|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "QTARGET|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "QTARGET|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public com.multi.appspace.runtime.remote.memory.MemoryCheckResult invokeHook(long userId, int pid, long targetAddr, int hookSize, int flags) {
        try {
            com.multi.appspace.runtime.remote.memory.MemoryCheckResult result = getServer().openSpaceHandle(userId, pid, targetAddr, hookSize, flags);
            return result != null ? result : com.multi.appspace.runtime.remote.memory.MemoryCheckResult.failure("remote returned null hook result");
        } catch (RemoteException error) {
            return com.multi.appspace.runtime.remote.memory.MemoryCheckResult.failure("hook remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
        } catch (Throwable throwable) {
            return com.multi.appspace.runtime.remote.memory.MemoryCheckResult.failure("hook unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
        }
    }

    public com.multi.appspace.runtime.remote.memory.MemoryScanResult scanRegion(long sessionId, int limit, int needleHex) {
        try {
            com.multi.appspace.runtime.remote.memory.MemoryScanResult result = getServer().getServiceInfo(sessionId, limit, needleHex);
            return result != null ? result : com.multi.appspace.runtime.remote.memory.MemoryScanResult.failure(limit, "remote returned null scan result");
        } catch (RemoteException error) {
            return com.multi.appspace.runtime.remote.memory.MemoryScanResult.failure(limit, "scan remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
        } catch (Throwable throwable) {
            return com.multi.appspace.runtime.remote.memory.MemoryScanResult.failure(limit, "scan unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
        }
    }

    public String textSearch(long sessionId, String targetNeedle, int rowLimit, int flags) {
        try {
            String result = getServer().getUserData(sessionId, targetNeedle, rowLimit, flags);
            return result != null ? result : "TEXTSEARCH|0|manager|remote returned null";
        } catch (RemoteException error) {
            return "TEXTSEARCH|0|manager|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "TEXTSEARCH|0|manager|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public long setDemoInt32(long userId, int value) {
        try {
            return getServer().getStartTime(userId, value);
        } catch (RemoteException error) {
            android.util.Log.i(TAG, "set demo int32 remote error " + error.getClass().getSimpleName() + ":" + error.getMessage());
            return 0L;
        } catch (Throwable throwable) {
            android.util.Log.i(TAG, "set demo int32 unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return 0L;
        }
    }

    public String flyWithOptions(long userId, String bundle, boolean useCamera, boolean requestStop) {
        try {
            String result = getServer().setMuted(userId, bundle, useCamera, requestStop);
            return result != null ? result : "FLY|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "FLY|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "FLY|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String toggleGod(long sessionId, String bundle, boolean enabled, boolean requestStop) {
        try {
            String result = getServer().resumeApp(sessionId, bundle, enabled, requestStop);
            return result != null ? result : "GOD|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "GOD|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "GOD|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public String teleportTo(long userId, String bundle, double x, double y, double z, boolean requestStop) {
        try {
            String result = getServer().injectEvent(userId, bundle, x, y, z, requestStop);
            return result != null ? result : "TP|0|manager|" + bundle + "|remote returned null";
        } catch (RemoteException error) {
            return "TP|0|manager|" + bundle + "|remote error " + error.getClass().getSimpleName() + ":" + error.getMessage();
        } catch (Throwable throwable) {
            return "TP|0|manager|" + bundle + "|unavailable " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }
}
