package com.multi.appspace.runtime.client.memory;

import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;

import com.multi.appspace.runtime.remote.memory.DebugMemoryInfo;

import java.util.Map;

/**
 * Takes one memory snapshot of the calling process with {@link Debug#getMemoryInfo} and packs it
 * into a {@link DebugMemoryInfo} the way the memory collector reads it: timestamp is the request
 * id, debuggable the success flag, processName/packageName the error code and message,
 * versionName the sample source, uid/userId the guest user id and virtual uid, summary/detail
 * the package and process names, dalvikHeap the agent registration uptime, nativeHeap/graphics/
 * javaHeap the sample start, end and duration, and codeSize..swapSize the PSS and dirty/clean
 * totals; loadedLibraries/threadNames pair the memory-stat keys with their values.
 */
public final class MemoryProbe {
    private static final int MAX_DETAIL_LENGTH = 240;

    private MemoryProbe() {
    }

    public static DebugMemoryInfo probe(long requestId,
                                        int userId,
                                        int virtualUid,
                                        String packageName,
                                        String processName,
                                        long registeredUptimeMs) {
        DebugMemoryInfo info = new DebugMemoryInfo();
        info.timestamp = requestId;
        info.versionName = DebugMemoryInfo.DEBUG_SELF_KEY;
        info.pid = Process.myPid();
        info.uid = userId;
        info.userId = virtualUid;
        info.summary = packageName != null ? packageName : "";
        info.detail = processName != null ? processName : "";
        info.source = "";
        info.dalvikHeap = registeredUptimeMs;
        info.loadedLibraries = new String[0];
        info.threadNames = new String[0];
        long startedMs = SystemClock.elapsedRealtime();
        info.nativeHeap = startedMs;
        try {
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memoryInfo);
            info.codeSize = memoryInfo.getTotalPss();
            info.stackSize = memoryInfo.getTotalSwappablePss();
            info.otherSize = memoryInfo.getTotalPrivateDirty();
            info.sharedDirty = memoryInfo.getTotalSharedDirty();
            info.freeSize = memoryInfo.getTotalPrivateClean();
            info.usedSize = memoryInfo.getTotalSharedClean();
            info.maxSize = memoryInfo.dalvikPss;
            info.cachedSize = memoryInfo.nativePss;
            info.swapSize = memoryInfo.otherPss;
            Map<String, String> stats = memoryInfo.getMemoryStats();
            String[] keys = new String[stats.size()];
            String[] values = new String[stats.size()];
            int index = 0;
            for (Map.Entry<String, String> entry : stats.entrySet()) {
                keys[index] = entry.getKey();
                values[index] = entry.getValue();
                index++;
            }
            info.loadedLibraries = keys;
            info.threadNames = values;
            info.debuggable = true;
            info.processName = "";
            info.packageName = "";
        } catch (Throwable throwable) {
            info.debuggable = false;
            info.processName = DebugMemoryInfo.SNAPSHOT_FAILED;
            String message = throwable.getClass().getSimpleName() + ":"
                    + (throwable.getMessage() != null ? throwable.getMessage() : "");
            info.packageName = message.length() > MAX_DETAIL_LENGTH
                    ? message.substring(0, MAX_DETAIL_LENGTH) : message;
        }
        info.graphics = SystemClock.elapsedRealtime();
        info.javaHeap = Math.max(0L, info.graphics - info.nativeHeap);
        return info;
    }
}
