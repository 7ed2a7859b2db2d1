package com.multi.appspace.runtime.client.memory;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.multi.appspace.runtime.client.IAppService;
import com.multi.appspace.runtime.remote.memory.AppStatus;
import com.multi.appspace.runtime.remote.memory.MemoryCheckResult;
import com.multi.appspace.runtime.remote.memory.MemoryFlags;
import com.multi.appspace.runtime.remote.memory.MemoryScanResult;
import com.multi.appspace.runtime.remote.memory.ProcessMemoryReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MemoryAgent extends IAppService.Stub {
    private static final String LOG_TAG = "MemoryAgent";
    private static final int MAX_REGIONS = 128;
    private static final int MAX_DUMP_ROWS = 512;

    private final Object lock = new Object();

    private int sessionIndex = -1;
    private int sessionCount = -1;
    private String packageName = "";
    private String processName = "";
    private long startTimeMs;

    private static String appendTagToFirstLine(String result, String tag) {
        if (TextUtils.isEmpty(result) || TextUtils.isEmpty(tag)) {
            return result;
        }
        int firstLineEnd = result.indexOf('\n');
        if (firstLineEnd >= 0) {
            return result.substring(0, firstLineEnd) + "|" + tag + result.substring(firstLineEnd);
        }
        return result + "|" + tag;
    }

    @Override
    public List<MemoryFlags> getMemoryItems() {
        List<MemoryFlags> nativeRegions = MemoryNativeBridge.listRegions(MAX_REGIONS);
        if (!nativeRegions.isEmpty()) {
            Log.i(LOG_TAG, "listRegions source=native pid=" + Process.myPid()
                    + " count=" + nativeRegions.size());
            return nativeRegions;
        }
        Log.i(LOG_TAG, "listRegions source=java_fallback pid=" + Process.myPid());
        return listJavaRegions();
    }

    @Override
    public AppStatus getStatus() {
        AppStatus status = new AppStatus();
        synchronized (lock) {
            status.type = sessionIndex;
            status.priority = sessionCount;
            status.flags = Process.myPid();
            status.name = packageName;
            status.path = processName;
            status.timestamp = startTimeMs;
        }
        status.count = 1;
        status.label = "java memory agent ready";
        status.enabled = true;
        return status;
    }

    @Override
    public String fetchPagePath(String targetPackage, String action, int extraNum) {
        String result = MemoryNativeBridge.probeHottaGameThreadHooks(targetPackage, action, extraNum);
        Log.i(LOG_TAG, "probeHottaGameThreadHooks module=" + targetPackage
                + " pid=" + Process.myPid()
                + " mode=" + action
                + " durationMs=" + extraNum
                + " result=" + result);
        return result;
    }

    @Override
    public MemoryScanResult getMemoryRegion(int value, int maxChecks) {
        MemoryScanResult result = MemoryNativeBridge.scanExactInt32(value, maxChecks);
        Log.i(LOG_TAG, "scanExactInt32 value=" + value
                + " pid=" + Process.myPid()
                + " regions=" + result.count
                + " matches=" + result.retries
                + " returned=" + result.snapshots.size()
                + " truncated=" + result.complete
                + " source=" + result.status);
        return result;
    }

    @Override
    public MemoryCheckResult getMemoryBlock(int durationMs, long addOffset, int threshold, int mode) {
        MemoryCheckResult result = MemoryNativeBridge.runTimeRandomHook(durationMs, addOffset, threshold, mode);
        Log.i(LOG_TAG, "timeRandomHook sleepMs=" + durationMs
                + " jumpMs=" + addOffset
                + " randomBase=" + threshold
                + " randomStep=" + mode
                + " pid=" + Process.myPid()
                + " ok=" + result.success
                + " patched=" + result.resultCode
                + " restored=" + result.cached
                + " message=" + result.message);
        return result;
    }

    @Override
    public boolean isLocked(long address, int value) {
        boolean ok = MemoryNativeBridge.writeDemoInt32(address, value);
        Log.i(LOG_TAG, "writeDemoInt32 address=0x" + Long.toHexString(address)
                + " value=" + value
                + " pid=" + Process.myPid()
                + " ok=" + ok);
        return ok;
    }

    @Override
    public long getSequence(int value) {
        long address = MemoryNativeBridge.setDemoInt32(value);
        Log.i(LOG_TAG, "setDemoInt32 value=" + value
                + " pid=" + Process.myPid()
                + " address=0x" + Long.toHexString(address));
        return address;
    }

    @Override
    public String loadToken(String targetPackage) {
        String result = MemoryNativeBridge.snapshotUnrealQuest(targetPackage);
        Log.i(LOG_TAG, "snapshotUnrealQuest module=" + targetPackage
                + " pid=" + Process.myPid()
                + " result=" + result);
        return result;
    }

    @Override
    public String loadSetting(String targetPackage, boolean retries, boolean filterByPath) {
        String result = MemoryNativeBridge.setHottaNoDamage(targetPackage, retries, filterByPath);
        Log.i(LOG_TAG, "setHottaNoDamage module=" + targetPackage
                + " pid=" + Process.myPid()
                + " enable=" + retries
                + " dryRun=" + filterByPath
                + " result=" + result);
        return result;
    }

    @Override
    public String queryLabel(String targetPackage, int limit) {
        String result = MemoryNativeBridge.installHottaQuestHooks(targetPackage, limit);
        Log.i(LOG_TAG, "installHottaQuestHooks module=" + targetPackage
                + " pid=" + Process.myPid()
                + " maxRows=" + limit
                + " bytes=" + (result != null ? result.length() : 0));
        return result;
    }

    @Override
    public String findTitle(String targetPackage, int limit) {
        String result = MemoryNativeBridge.dumpUnrealQuest(targetPackage, limit);
        Log.i(LOG_TAG, "dumpUnrealQuest module=" + targetPackage
                + " pid=" + Process.myPid()
                + " maxRows=" + limit
                + " bytes=" + (result != null ? result.length() : 0));
        return result;
    }

    @Override
    public String buildPath(String targetPackage, boolean retries, double offset) {
        long t0 = SystemClock.uptimeMillis();
        String result = MemoryNativeBridge.teleportHottaQuestTarget(targetPackage, retries, offset);
        long total = SystemClock.uptimeMillis() - t0;
        result = appendTagToFirstLine(result, "agentJavaMs=native:" + total + ",total:" + total);
        Log.w(LOG_TAG, "QTP_TIMING teleportHottaQuestTarget module=" + targetPackage
                + " pid=" + Process.myPid()
                + " dryRun=" + retries
                + " maxDistance=" + offset
                + " bytes=" + (result != null ? result.length() : 0)
                + " result=" + firstLine(result));
        return result;
    }

    @Override
    public String findKeyword(String targetPackage, int limit) {
        String result = MemoryNativeBridge.resolveHottaQuestTarget(targetPackage, limit);
        Log.i(LOG_TAG, "resolveHottaQuestTarget module=" + targetPackage
                + " pid=" + Process.myPid()
                + " maxRows=" + limit
                + " bytes=" + (result != null ? result.length() : 0));
        return result;
    }

    @Override
    public String mergeTag(String targetPackage, boolean retries, double offset) {
        long t0 = SystemClock.uptimeMillis();
        String result = MemoryNativeBridge.teleportHottaQuestTargetFlyV2(targetPackage, retries, offset);
        long total = SystemClock.uptimeMillis() - t0;
        result = appendTagToFirstLine(result, "agentJavaMs=native:" + total + ",total:" + total);
        Log.w(LOG_TAG, "QTP2_TIMING teleportHottaQuestTargetFlyV2 module=" + targetPackage
                + " pid=" + Process.myPid()
                + " dryRun=" + retries
                + " maxDistance=" + offset
                + " bytes=" + (result != null ? result.length() : 0)
                + " result=" + firstLine(result));
        logFloorCompare("QTP2", result);
        return result;
    }

    @Override
    public String encodeEntry(String targetPackage, boolean retries, double offset) {
        long t0 = SystemClock.uptimeMillis();
        String result = MemoryNativeBridge.teleportHottaQuestTargetFlyV3(targetPackage, retries, offset);
        long total = SystemClock.uptimeMillis() - t0;
        result = appendTagToFirstLine(result, "agentJavaMs=native:" + total + ",total:" + total);
        Log.w(LOG_TAG, "QTP3_TIMING teleportHottaQuestTargetFlyV3 module=" + targetPackage
                + " pid=" + Process.myPid()
                + " dryRun=" + retries
                + " maxDistance=" + offset
                + " bytes=" + (result != null ? result.length() : 0)
                + " result=" + firstLine(result));
        logFloorCompare("QTP3", result);
        return result;
    }

    @Override
    public String computeOffset(String targetPackage, double start, double end, double z, boolean retries) {
        long t0 = SystemClock.uptimeMillis();
        String result = MemoryNativeBridge.teleportHottaLocationFlyV3(targetPackage, start, end, z, retries);
        long total = SystemClock.uptimeMillis() - t0;
        result = appendTagToFirstLine(result, "agentJavaMs=native:" + total + ",total:" + total);
        Log.w(LOG_TAG, "MTP3_TIMING teleportHottaLocationFlyV3 module=" + targetPackage
                + " pid=" + Process.myPid()
                + " xyz=" + start + "," + end + "," + z
                + " dryRun=" + retries
                + " bytes=" + (result != null ? result.length() : 0)
                + " result=" + firstLine(result));
        logFloorCompare("MTP3", result);
        return result;
    }

    @Override
    public String computeHash(String targetPackage, double start, double end, double z, boolean retries) {
        long t0 = SystemClock.uptimeMillis();
        String result = MemoryNativeBridge.teleportHottaLocationFlyV2(targetPackage, start, end, z, retries);
        long total = SystemClock.uptimeMillis() - t0;
        result = appendTagToFirstLine(result, "agentJavaMs=native:" + total + ",total:" + total);
        Log.w(LOG_TAG, "MTP2_TIMING teleportHottaLocationFlyV2 module=" + targetPackage
                + " pid=" + Process.myPid()
                + " xyz=" + start + "," + end + "," + z
                + " dryRun=" + retries
                + " bytes=" + (result != null ? result.length() : 0)
                + " result=" + firstLine(result));
        logFloorCompare("MTP2", result);
        return result;
    }

    @Override
    public String convertTag(String targetPackage, boolean retries, boolean filterByPath) {
        String result = MemoryNativeBridge.setHottaCustomFly(targetPackage, retries, filterByPath);
        Log.i(LOG_TAG, "setHottaCustomFly module=" + targetPackage
                + " pid=" + Process.myPid()
                + " enable=" + retries
                + " dryRun=" + filterByPath
                + " result=" + result);
        return result;
    }

    @Override
    public String readConfig(String targetPackage) {
        String result = MemoryNativeBridge.getHottaCustomFlyStatus(targetPackage);
        Log.i(LOG_TAG, "getHottaCustomFlyStatus module=" + targetPackage
                + " pid=" + Process.myPid()
                + " result=" + result);
        return result;
    }

    @Override
    public String listNearbyObjects(String targetPackage, int limit, float radius) {
        String result = MemoryNativeBridge.listUnrealNearby(targetPackage, limit, radius);
        Log.i(LOG_TAG, "listUnrealNearby module=" + targetPackage
                + " pid=" + Process.myPid()
                + " maxRows=" + limit
                + " radius=" + radius
                + " bytes=" + (result != null ? result.length() : 0));
        return result;
    }

    @Override
    public String lookupCode(String targetPackage, int limit) {
        String result = MemoryNativeBridge.probeUnrealLocation(targetPackage, limit);
        Log.i(LOG_TAG, "probeUnrealLocation module=" + targetPackage
                + " pid=" + Process.myPid()
                + " maxRows=" + limit
                + " bytes=" + (result != null ? result.length() : 0));
        return result;
    }

    @Override
    public String resolveAlias(String targetPackage, int limit, int sampleChars) {
        String result = MemoryNativeBridge.searchText(targetPackage, limit, sampleChars);
        Log.i(LOG_TAG, "searchText pid=" + Process.myPid()
                + " text=" + orEmpty(targetPackage)
                + " maxRows=" + limit
                + " maxBytesMb=" + sampleChars
                + " bytes=" + (result != null ? result.length() : 0));
        return result;
    }

    @Override
    public String computeTileKey(String targetPackage, double start, double end, double z, boolean retries) {
        String result = MemoryNativeBridge.setUnrealLocation(targetPackage, start, end, z, retries);
        Log.i(LOG_TAG, "setUnrealLocation module=" + targetPackage
                + " pid=" + Process.myPid()
                + " xyz=" + start + "," + end + "," + z
                + " dryRun=" + retries
                + " result=" + result);
        return result;
    }

    @Override
    public String getRegionInfo(int maxThreads, int topFrames) {
        int threadLimit = clamp(maxThreads, 1, 64);
        int frameLimit = clamp(topFrames, 1, 64);
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        List<Thread> threads = new ArrayList<>(traces.keySet());
        Collections.sort(threads, new Comparator<Thread>() {
            @Override
            public int compare(Thread first, Thread second) {
                int priorityCompare = threadPriority(first) - threadPriority(second);
                if (priorityCompare != 0) {
                    return priorityCompare;
                }
                return orEmpty(first.getName()).compareTo(orEmpty(second.getName()));
            }
        });

        int emitted = 0;
        StringBuilder stackBuilder = new StringBuilder(8192);
        stackBuilder.append("thread_dump pid=").append(Process.myPid());
        stackBuilder.append(" package=").append(packageName);
        stackBuilder.append(" process=").append(processName);
        stackBuilder.append(" total=").append(traces.size());
        stackBuilder.append(" limit=").append(threadLimit);
        stackBuilder.append(" frames=").append(frameLimit);
        Iterator<Thread> iterator = threads.iterator();
        while (iterator.hasNext() && emitted < threadLimit && stackBuilder.length() <= 60000) {
            Thread thread = iterator.next();
            StackTraceElement[] frames = traces.get(thread);
            stackBuilder.append('\n');
            stackBuilder.append("#").append(emitted);
            stackBuilder.append(" tid=").append(thread.getId());
            stackBuilder.append(" name=").append(orEmpty(thread.getName()));
            stackBuilder.append(" state=").append(thread.getState());
            stackBuilder.append(" daemon=").append(thread.isDaemon());
            int writeFrames = frames != null ? Math.min(frames.length, frameLimit) : 0;
            for (int i = 0; i < writeFrames; i++) {
                stackBuilder.append('\n').append("  at ").append(frames[i]);
            }
            if (frames != null && frames.length > writeFrames) {
                stackBuilder.append('\n').append("  ... ").append(frames.length - writeFrames).append(" more");
            }
            emitted++;
        }

        String result = stackBuilder.toString();
        Log.i(LOG_TAG, "dumpThreads pid=" + Process.myPid()
                + " total=" + traces.size()
                + " emitted=" + emitted
                + " bytes=" + result.length());
        return result;
    }

    @Override
    public String getDisplayName(String targetPackage, int maxRows) {
        int limit = clamp(maxRows, 1, MAX_DUMP_ROWS);
        String filter = orEmpty(targetPackage);
        StringBuilder builder = new StringBuilder(8192);
        builder.append("maps_dump pid=").append(Process.myPid());
        builder.append(" package=").append(packageName);
        builder.append(" process=").append(processName);
        builder.append(" filter=").append(filter);
        builder.append(" limit=").append(limit);

        int seen = 0;
        int matched = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = reader.readLine()) != null) {
                seen++;
                if (!TextUtils.isEmpty(filter) && !line.contains(filter)) {
                    continue;
                }
                matched++;
                if (matched <= limit && builder.length() < 120000) {
                    builder.append('\n').append(line);
                }
            }
        } catch (Throwable error) {
            builder.append('\n').append("error=")
                    .append(error.getClass().getSimpleName())
                    .append(":")
                    .append(error.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        builder.append('\n').append("summary seen=").append(seen)
                .append(" matched=").append(matched)
                .append(" emitted=").append(Math.min(matched, limit));
        String result = builder.toString();
        Log.i(LOG_TAG, "dumpMaps pid=" + Process.myPid()
                + " filter=" + filter
                + " seen=" + seen
                + " matched=" + matched
                + " bytes=" + result.length());
        return result;
    }

    @Override
    public String renderSummary(String targetPackage, String requester, String callingPid, String callingUid, int direction, int mode, String className, boolean methodName) {
        String result = MemoryNativeBridge.callUnrealRaw(
                targetPackage,
                requester,
                callingPid,
                callingUid,
                direction,
                mode,
                className,
                methodName);
        Log.i(LOG_TAG, "callUnrealRaw module=" + targetPackage
                + " pid=" + Process.myPid()
                + " object=" + requester
                + " function=" + callingPid
                + " processEvent=" + callingUid
                + " peIndex=" + direction
                + " paramSize=" + mode
                + " dryRun=" + methodName
                + " result=" + result);
        return result;
    }

    @Override
    public ProcessMemoryReport getMemoryEntry(String targetPackage) {
        ProcessMemoryReport report = MemoryNativeBridge.snapshotUnreal(targetPackage);
        Log.i(LOG_TAG, "snapshotUnreal module=" + report.packageName
                + " pid=" + Process.myPid()
                + " ok=" + report.success
                + " base=0x" + Long.toHexString(report.pssTotal)
                + " objects=" + report.pidCount
                + " scanned=" + report.fdCount
                + " controller=0x" + Long.toHexString(report.gcCount)
                + " pawn=0x" + Long.toHexString(report.uptime)
                + " root=0x" + Long.toHexString(report.swapSize)
                + " locOk=" + report.compressed
                + " message=" + report.errorDetail);
        return report;
    }

    @Override
    public void releaseLock(long badValue) {
        MemoryNativeBridge.restoreTimeRandomHooks();
        Log.i(LOG_TAG, "closeSession sessionId=" + badValue
                + " pid=" + Process.myPid());
    }

    void setSession(int userId, int pid, String processName, String packageName) {
        synchronized (lock) {
            this.sessionIndex = userId;
            this.sessionCount = pid;
            this.packageName = orEmpty(processName);
            this.processName = orEmpty(packageName);
            if (startTimeMs == 0L) {
                startTimeMs = SystemClock.uptimeMillis();
            }
        }
    }

    void setPackageInfo(String packageName, String processName) {
        synchronized (lock) {
            this.packageName = orEmpty(packageName);
            this.processName = orEmpty(processName);
        }
    }

    private List<MemoryFlags> listJavaRegions() {
        List<MemoryFlags> result = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = reader.readLine()) != null && result.size() < MAX_REGIONS) {
                MemoryFlags item = parseMapLine(line);
                if (item != null) {
                    result.add(item);
                }
            }
        } catch (Throwable error) {
            Log.i(LOG_TAG, "listRegions fallback " + error.getClass().getSimpleName()
                    + ":" + error.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (result.isEmpty()) {
            result.add(createFakeRegion());
        }
        Log.i(LOG_TAG, "listRegions pid=" + Process.myPid() + " count=" + result.size());
        return result;
    }

    static MemoryFlags parseMapLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        String[] columns = line.trim().split("\\s+", 6);
        if (columns.length < 2) {
            return null;
        }
        String addressText = columns[0];
        String[] ranges = addressText.split("-", 2);
        if (ranges.length != 2) {
            return null;
        }
        try {
            MemoryFlags item = new MemoryFlags();
            item.maxBytes = Long.parseLong(ranges[0], 16);
            item.minBytes = Long.parseLong(ranges[1], 16);
            item.title = columns[1];
            item.summary = columns.length >= 6 ? columns[5] : "";
            item.trimEnabled = item.title.length() > 0 && item.title.charAt(0) == 'r';
            item.killEnabled = item.title.length() > 1 && item.title.charAt(1) == 'w';
            item.reclaimEnabled = item.title.length() > 2 && item.title.charAt(2) == 'x';
            item.compressEnabled = "[heap]".equals(item.summary);
            item.swapEnabled = item.summary != null && item.summary.startsWith("[stack");
            item.debugEnabled = TextUtils.isEmpty(item.summary);
            return item;
        } catch (NumberFormatException error) {
            return null;
        }
    }

    private static MemoryFlags createFakeRegion() {
        MemoryFlags item = new MemoryFlags();
        item.maxBytes = 0x10000000L;
        item.minBytes = 0x10001000L;
        item.title = "rw-p";
        item.summary = "[space-tools-fake-region]";
        item.trimEnabled = true;
        item.killEnabled = true;
        item.reclaimEnabled = false;
        item.compressEnabled = false;
        item.swapEnabled = false;
        item.debugEnabled = false;
        return item;
    }

    private static void logFloorCompare(String prefix, String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        Log.w(LOG_TAG, prefix + "_FLOOR_COMPARE pid=" + Process.myPid()
                + " policy=" + extractField(result, "targetFloorReadyPolicy")
                + " sourceLoc=" + extractField(result, "sourceFloorLocation")
                + " sourceProbeMode=" + extractField(result, "sourceFloorProbeMode")
                + " sourceFlags=" + extractField(result, "sourceFloorFlags")
                + " sourceFloorDist=" + extractField(result, "sourceFloorFloorDist")
                + " sourceLineDist=" + extractField(result, "sourceFloorLineDist")
                + " targetFirstFlags=" + extractField(result, "targetFloorFirstFlags")
                + " targetFirstProbeMode=" + extractField(result, "targetFloorFirstProbeMode")
                + " targetFirstModeRestored=" + extractField(result, "targetFloorFirstModeRestored")
                + " targetFirstFloorDist=" + extractField(result, "targetFloorFirstFloorDist")
                + " targetFirstLineDist=" + extractField(result, "targetFloorFirstLineDist")
                + " targetLastFlags=" + extractField(result, "targetFloorFlags")
                + " targetLastProbeMode=" + extractField(result, "targetFloorProbeMode")
                + " targetLastModeRestored=" + extractField(result, "targetFloorModeRestored")
                + " targetLastFloorDist=" + extractField(result, "targetFloorFloorDist")
                + " targetLastLineDist=" + extractField(result, "targetFloorLineDist"));
    }

    private static String firstLine(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        int end = text.indexOf('\n');
        return end >= 0 ? text.substring(0, end) : text;
    }

    private static String extractField(String result, String key) {
        if (TextUtils.isEmpty(result) || TextUtils.isEmpty(key)) {
            return "";
        }
        String prefix = key + "=";
        String[] fields = firstLine(result).split("\\|", -1);
        for (String field : fields) {
            if (field.startsWith(prefix)) {
                return field.substring(prefix.length());
            }
        }
        return "";
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // Sort order for thread dumps: main thread first, then engine/render/binder threads, then the rest.
    private static int threadPriority(Thread thread) {
        String name = orEmpty(thread == null ? "" : thread.getName());
        if ("main".equals(name) || thread != null && thread.getId() == 1L) {
            return 0;
        }
        if (containsIgnoreCase(name, "Game")
                || containsIgnoreCase(name, "UE")
                || containsIgnoreCase(name, "Render")
                || containsIgnoreCase(name, "GL")
                || containsIgnoreCase(name, "RHI")
                || containsIgnoreCase(name, "Binder")) {
            return 1;
        }
        return 2;
    }

    private static boolean containsIgnoreCase(String value, String needle) {
        return value != null && needle != null && value.toLowerCase().contains(needle.toLowerCase());
    }
}
