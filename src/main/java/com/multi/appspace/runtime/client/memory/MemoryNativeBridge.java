package com.multi.appspace.runtime.client.memory;

import android.util.Log;

import com.multi.appspace.runtime.core.MAGN;
import com.multi.appspace.runtime.remote.memory.MemoryCheckResult;
import com.multi.appspace.runtime.remote.memory.MemoryFlags;
import com.multi.appspace.runtime.remote.memory.MemoryScanResult;
import com.multi.appspace.runtime.remote.memory.MemorySnapshot;
import com.multi.appspace.runtime.remote.memory.ProcessMemoryReport;

import java.util.ArrayList;
import java.util.List;

public final class MemoryNativeBridge {
    private static final String LOG_TAG = "MemoryNative";

    private static volatile boolean loadAttempted;
    private static volatile boolean nativeLoaded;

    private MemoryNativeBridge() {
    }

    public static boolean isDevelopmentEnabled() {
        return false;
    }

    public static boolean isCandidateEnabled() {
        return false;
    }

    public static boolean isNativeLoaded() {
        loadNativeLibrary();
        return nativeLoaded;
    }

    public static List<MemoryFlags> listRegions(int maxRows) {
        List<MemoryFlags> output = new ArrayList<>();
        if (!isDevelopmentEnabled()) {
            return output;
        }
        if (!isNativeLoaded()) {
            return output;
        }
        try {
            String[] rows = MAGN.lml(maxRows);
            if (rows == null) {
                return output;
            }
            for (String row : rows) {
                MemoryFlags flags = MemoryAgent.parseMapLine(row);
                if (flags != null) {
                    output.add(flags);
                }
            }
            Log.i(LOG_TAG, "listRegions native count=" + output.size());
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "listRegions native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
        }
        return output;
    }

    public static MemoryScanResult scanExactInt32(int targetValue, int limit) {
        String reason;
        if (!isDevelopmentEnabled()) {
            reason = "development native entry point disabled";
        } else if (isNativeLoaded()) {
            try {
                String[] rows = MAGN.sei(targetValue, limit);
                MemoryScanResult output = buildScanResult(targetValue, rows);
                Log.i(LOG_TAG, "scanExactInt32 native value=" + targetValue
                        + " regions=" + output.count
                        + " matches=" + output.retries
                        + " returned=" + output.snapshots.size()
                        + " truncated=" + output.complete
                        + " elapsedMs=" + output.startTime);
                return output;
            } catch (Throwable throwable) {
                reason = throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
                Log.i(LOG_TAG, "scanExactInt32 native failed " + reason);
            }
        } else {
            reason = "libmagn.so not loaded";
        }
        return MemoryScanResult.failure(targetValue, reason);
    }

    public static String searchText(String pattern, int patternType, int flags) {
        if (!isDevelopmentEnabled()) {
            return "TEXTSEARCH|0|release_disabled|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "TEXTSEARCH|0|native_unavailable|libmagn.so not loaded";
        }
        try {
            String output = MAGN.stx(pattern, patternType, flags);
            Log.i(LOG_TAG, "searchText native text=" + pattern
                    + " maxRows=" + patternType
                    + " maxBytesMb=" + flags
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "TEXTSEARCH|0|native_empty|null native text search";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "searchText native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "TEXTSEARCH|0|native_error|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static long setDemoInt32(int value) {
        if (!isDevelopmentEnabled()) {
            return 0L;
        }
        if (!isNativeLoaded()) {
            return 0L;
        }
        try {
            long address = MAGN.sdi(value);
            Log.i(LOG_TAG, "setDemoInt32 value=" + value + " address=0x" + Long.toHexString(address));
            return address;
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "setDemoInt32 native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return 0L;
        }
    }

    public static boolean writeDemoInt32(long address, int value) {
        if (!isDevelopmentEnabled()) {
            return false;
        }
        if (!isNativeLoaded()) {
            return false;
        }
        try {
            boolean ok = MAGN.wdi(address, value);
            Log.i(LOG_TAG, "writeDemoInt32 address=0x" + Long.toHexString(address)
                    + " value=" + value + " ok=" + ok);
            return ok;
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "writeDemoInt32 native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return false;
        }
    }

    public static String dumpUnrealQuest(String packageName, int maxRows) {
        if (!isDevelopmentEnabled()) {
            return "QUESTDUMP|0|release_disabled|" + packageName + "|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "QUESTDUMP|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.uqd(packageName, maxRows);
            Log.i(LOG_TAG, "dumpUnrealQuest native module=" + packageName
                    + " maxRows=" + maxRows
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "QUESTDUMP|0|native_empty|" + packageName + "|null native quest dump result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "dumpUnrealQuest native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "QUESTDUMP|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String installHottaQuestHooks(String packageName, int maxRows) {
        if (!isDevelopmentEnabled()) {
            return "QHOOK|0|release_disabled|" + packageName + "|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "QHOOK|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.uqh(packageName, maxRows);
            Log.i(LOG_TAG, "installHottaQuestHooks native module=" + packageName
                    + " maxRows=" + maxRows
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "QHOOK|0|native_empty|" + packageName + "|null native hook result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "installHottaQuestHooks native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "QHOOK|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static ProcessMemoryReport snapshotUnreal(String packageName) {
        String reason;
        if (isNativeLoaded()) {
            try {
                ProcessMemoryReport output = buildUnrealSnapshot(packageName, MAGN.usn(packageName));
                Log.i(LOG_TAG, "snapshotUnreal native module=" + output.packageName
                        + " ok=" + output.success
                        + " base=0x" + Long.toHexString(output.pssTotal)
                        + " objects=" + output.pidCount
                        + " controller=0x" + Long.toHexString(output.gcCount)
                        + " pawn=0x" + Long.toHexString(output.uptime)
                        + " locOk=" + output.compressed
                        + " message=" + output.errorDetail);
                return output;
            } catch (Throwable throwable) {
                reason = throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
                Log.i(LOG_TAG, "snapshotUnreal native failed " + reason);
            }
        } else {
            reason = "libmagn.so not loaded";
        }
        return ProcessMemoryReport.failure(packageName, reason);
    }

    public static String snapshotUnrealQuest(String packageName) {
        if (!isDevelopmentEnabled()) {
            return "QUEST|0|release_disabled|" + packageName + "|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "QUEST|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.uqs(packageName);
            Log.i(LOG_TAG, "snapshotUnrealQuest native module=" + packageName + " result=" + output);
            return output != null ? output : "QUEST|0|native_empty|" + packageName + "|null native quest snapshot result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "snapshotUnrealQuest native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "QUEST|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String setUnrealLocation(String packageName, double x, double y, double z, boolean write) {
        if (!isNativeLoaded()) {
            return "TP|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.uls(packageName, x, y, z, write);
            Log.i(LOG_TAG, "setUnrealLocation native module=" + packageName
                    + " xyz=" + x + "," + y + "," + z
                    + " dryRun=" + write
                    + " result=" + output);
            return output != null ? output : "TP|0|native_empty|" + packageName + "|null native set location result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "setUnrealLocation native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "TP|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String teleportHottaQuestTarget(String packageName, boolean dryRun, double safetyHeight) {
        if (!isDevelopmentEnabled()) {
            return "QTP|0|release_disabled|" + packageName + "|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "QTP|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.uqt(packageName, dryRun, safetyHeight);
            Log.i(LOG_TAG, "teleportHottaQuestTarget native module=" + packageName
                    + " dryRun=" + dryRun
                    + " maxDistance=" + safetyHeight
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "QTP|0|native_empty|" + packageName + "|null native quest tp result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "teleportHottaQuestTarget native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "QTP|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String teleportHottaQuestTargetFlyV2(String packageName, boolean dryRun, double maxDistance) {
        if (!isNativeLoaded()) {
            return "QTP2|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.uqf2(packageName, dryRun, maxDistance);
            Log.i(LOG_TAG, "teleportHottaQuestTargetFlyV2 native module=" + packageName
                    + " dryRun=" + dryRun
                    + " maxDistance=" + maxDistance
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "QTP2|0|native_empty|" + packageName + "|null native Fly V2 quest tp result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "teleportHottaQuestTargetFlyV2 native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "QTP2|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String teleportHottaQuestTargetFlyV3(String packageName, boolean dryRun, double maxDistance) {
        if (!isNativeLoaded()) {
            return "QTP3|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.uqf3(packageName, dryRun, maxDistance);
            Log.i(LOG_TAG, "teleportHottaQuestTargetFlyV3 native module=" + packageName
                    + " dryRun=" + dryRun
                    + " maxDistance=" + maxDistance
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "QTP3|0|native_empty|" + packageName + "|null native Fly V3 quest tp result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "teleportHottaQuestTargetFlyV3 native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "QTP3|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String teleportHottaLocationFlyV2(String packageName, double x, double y, double z, boolean dryRun) {
        if (!isNativeLoaded()) {
            return "MTP2|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.hlf2(packageName, x, y, z, dryRun);
            Log.i(LOG_TAG, "teleportHottaLocationFlyV2 native module=" + packageName
                    + " xyz=" + x + "," + y + "," + z
                    + " dryRun=" + dryRun
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "MTP2|0|native_empty|" + packageName + "|null native Map Fly V2 result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "teleportHottaLocationFlyV2 native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "MTP2|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String teleportHottaLocationFlyV3(String packageName, double x, double y, double z, boolean dryRun) {
        if (!isNativeLoaded()) {
            return "MTP3|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.hlf3(packageName, x, y, z, dryRun);
            Log.i(LOG_TAG, "teleportHottaLocationFlyV3 native module=" + packageName
                    + " xyz=" + x + "," + y + "," + z
                    + " dryRun=" + dryRun
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "MTP3|0|native_empty|" + packageName + "|null native Map Fly V3 result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "teleportHottaLocationFlyV3 native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "MTP3|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String callUnrealRaw(String packageName, String objectName, String functionName,
                                       String targetName, int paramOffset, int paramSize,
                                       String hexValue, boolean allowCall) {
        if (!isDevelopmentEnabled()) {
            return "UECALL|0|release_disabled|" + packageName + "|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "UECALL|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.ucr(packageName, objectName, functionName, targetName,
                    paramOffset, paramSize, hexValue, allowCall);
            Log.i(LOG_TAG, "callUnrealRaw native module=" + packageName
                    + " object=" + objectName
                    + " function=" + functionName
                    + " processEvent=" + targetName
                    + " peIndex=" + paramOffset
                    + " paramSize=" + paramSize
                    + " dryRun=" + allowCall
                    + " result=" + output);
            return output != null ? output : "UECALL|0|native_empty|" + packageName + "|null native UE call result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "callUnrealRaw native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "UECALL|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String setHottaNoDamage(String packageName, boolean dryRun, boolean enabled) {
        if (!isNativeLoaded()) {
            return "GOD|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.hnd(packageName, dryRun, enabled);
            Log.i(LOG_TAG, "setHottaNoDamage native module=" + packageName
                    + " enable=" + dryRun
                    + " dryRun=" + enabled
                    + " result=" + output);
            return output != null ? output : "GOD|0|native_empty|" + packageName + "|null native no damage result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "setHottaNoDamage native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "GOD|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String setHottaCustomFly(String packageName, boolean dryRun, boolean forceSharedControllerHook) {
        if (!isNativeLoaded()) {
            return "FLY|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.hfe(packageName, dryRun, forceSharedControllerHook);
            Log.i(LOG_TAG, "setHottaCustomFly native module=" + packageName
                    + " enable=" + dryRun
                    + " dryRun=" + forceSharedControllerHook
                    + " result=" + output);
            return output != null ? output : "FLY|0|native_empty|" + packageName + "|null native CustomFly result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "setHottaCustomFly native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "FLY|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String getHottaCustomFlyStatus(String packageName) {
        if (!isNativeLoaded()) {
            return "FLY|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.hfg(packageName);
            Log.i(LOG_TAG, "getHottaCustomFlyStatus native module=" + packageName + " result=" + output);
            return output != null ? output : "FLY|0|native_empty|" + packageName + "|null native CustomFly status";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "getHottaCustomFlyStatus native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "FLY|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String probeHottaGameThreadHooks(String packageName, String stage, int mode) {
        if (!isDevelopmentEnabled()) {
            return "GTPROBE|0|release_disabled|" + packageName + "|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "GTPROBE|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.gthp(packageName, stage, mode);
            Log.i(LOG_TAG, "probeHottaGameThreadHooks native module=" + packageName
                    + " mode=" + stage
                    + " durationMs=" + mode
                    + " result=" + output);
            return output != null ? output : "GTPROBE|0|native_empty|" + packageName + "|null native GameThread hook probe result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "probeHottaGameThreadHooks native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "GTPROBE|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String listUnrealNearby(String packageName, int maxRows, float maxBytesMb) {
        if (!isDevelopmentEnabled()) {
            return "META|0|release_disabled|" + packageName + "|0x0|0|0x0|0|0|0|" + maxBytesMb + "|0|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "META|0|native_unavailable|" + packageName + "|0x0|0|0x0|0|0|0|" + maxBytesMb + "|0|libmagn.so not loaded";
        }
        try {
            String output = MAGN.unl(packageName, maxRows, maxBytesMb);
            Log.i(LOG_TAG, "listUnrealNearby native module=" + packageName
                    + " maxRows=" + maxRows
                    + " radius=" + maxBytesMb
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "META|0|native_empty|" + packageName + "|0x0|0|0x0|0|0|0|" + maxBytesMb + "|0|null native nearby result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "listUnrealNearby native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "META|0|native_error|" + packageName + "|0x0|0|0x0|0|0|0|" + maxBytesMb + "|0|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String probeUnrealLocation(String packageName, int maxRows) {
        if (!isDevelopmentEnabled()) {
            return "META|0|release_disabled|" + packageName + "|0x0|0|0x0|0x0|0|0|0|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "META|0|native_unavailable|" + packageName + "|0x0|0|0x0|0x0|0|0|0|libmagn.so not loaded";
        }
        try {
            String output = MAGN.ulp(packageName, maxRows);
            Log.i(LOG_TAG, "probeUnrealLocation native module=" + packageName
                    + " maxRows=" + maxRows
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "META|0|native_empty|" + packageName + "|0x0|0|0x0|0x0|0|0|0|null native location probe result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "probeUnrealLocation native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "META|0|native_error|" + packageName + "|0x0|0|0x0|0x0|0|0|0|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static String resolveHottaQuestTarget(String packageName, int maxRows) {
        if (!isDevelopmentEnabled()) {
            return "QTARGET|0|release_disabled|" + packageName + "|development native entry point disabled";
        }
        if (!isNativeLoaded()) {
            return "QTARGET|0|native_unavailable|" + packageName + "|libmagn.so not loaded";
        }
        try {
            String output = MAGN.uqr(packageName, maxRows);
            Log.i(LOG_TAG, "resolveHottaQuestTarget native module=" + packageName
                    + " maxRows=" + maxRows
                    + " bytes=" + (output != null ? output.length() : 0));
            return output != null ? output : "QTARGET|0|native_empty|" + packageName + "|null native target result";
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "resolveHottaQuestTarget native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "QTARGET|0|native_error|" + packageName + "|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
    }

    public static MemoryCheckResult runTimeRandomHook(int baselineMs, long speed2Ms, int speedHalfMs, int verifyAfterMs) {
        String reason;
        if (!isDevelopmentEnabled()) {
            reason = "development native entry point disabled";
        } else if (isNativeLoaded()) {
            try {
                String[] rows = MAGN.trp(baselineMs, speed2Ms, speedHalfMs, verifyAfterMs);
                MemoryCheckResult output = buildHookResult(rows);
                Log.i(LOG_TAG, "timeRandomHook native ok=" + output.success
                        + " patched=" + output.resultCode
                        + " restored=" + output.cached
                        + " baselineMs=" + output.totalBytes
                        + " speed2Ms=" + output.freeBytes
                        + " speedHalfMs=" + output.usedBytes
                        + " jumpObservedMs=" + output.swapBytes
                        + " message=" + output.message);
                return output;
            } catch (Throwable throwable) {
                reason = throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
                Log.i(LOG_TAG, "timeRandomHook native failed " + reason);
            }
        } else {
            reason = "libmagn.so not loaded";
        }

        return MemoryCheckResult.failure(reason);
    }

    public static void restoreTimeRandomHooks() {
        if (!isDevelopmentEnabled()) {
            return;
        }
        if (!isNativeLoaded()) {
            return;
        }
        try {
            MAGN.trr();
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "restoreTimeRandomHooks native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
        }
    }

    public static byte[] decodePolicy(byte[] png) {
        if (png == null || png.length == 0 || png.length > 512 * 1024) {
            return null;
        }
        if (!isNativeLoaded()) {
            return null;
        }
        try {
            return MAGN.pdl(png);
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "decodeHpe1Policy native failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return null;
        }
    }

    private static final int REQUEST_SIZE = 16;
    private static final int RESPONSE_SIZE = 32;
    private static final int SENTINEL_VALUE = -1854589981;
    private static final long SEED_SALT_A = -7046029254386353131L;
    private static final long SEED_SALT_B = 0xbf58476d1ce4e5b9L;
    private static final long SEED_SALT_C = 0x94d049bb133111ebL;

    // Sends a "BGP4" request through the native decoder and checks the "BGR4" reply against locally computed values.
    public static String probeByteGuardP4(int alpha, int beta, int gamma) {
        if (!isCandidateEnabled()) {
            return "BGP4|0|candidate_disabled";
        }
        if (!isNativeLoaded()) {
            return "BGP4|0|native_unavailable";
        }

        byte[] request = new byte[REQUEST_SIZE];
        request[0] = 'B';
        request[1] = 'G';
        request[2] = 'P';
        request[3] = '4';
        writeIntLe(request, 4, alpha);
        writeIntLe(request, 8, beta);
        writeIntLe(request, 12, gamma);

        try {
            byte[] response = MAGN.pdl(request);
            if (response == null || response.length != RESPONSE_SIZE) {
                return "BGP4|0|invalid_response|bytes=" + (response == null ? -1 : response.length);
            }
            if (response[0] != 'B' || response[1] != 'G' || response[2] != 'R' || response[3] != '4'
                    || (response[4] & 0xff) != 1) {
                return "BGP4|0|invalid_header";
            }

            int flags = response[5] & 0xff;
            long protectedValue = readLongLe(response, 8);
            long controlValue = readLongLe(response, 16);
            int sentinel = readIntLe(response, 24);
            int checksum = readIntLe(response, 28);
            boolean matched = flags == 3
                    && protectedValue == mixSeedB(alpha, beta, gamma)
                    && controlValue == mixSeedA(alpha, beta, gamma)
                    && sentinel == SENTINEL_VALUE
                    && checksum == (alpha ^ beta ^ gamma ^ 0x5034564d);
            return "BGP4|" + (matched ? "1|ok" : "0|mismatch")
                    + "|vmp=" + ((flags & 1) != 0 ? 1 : 0)
                    + "|strenc=" + ((flags & 2) != 0 ? 1 : 0)
                    + "|input=" + Integer.toUnsignedString(alpha)
                    + "," + Integer.toUnsignedString(beta)
                    + "," + Integer.toUnsignedString(gamma)
                    + "|protected=0x" + Long.toUnsignedString(protectedValue, 16)
                    + "|control=0x" + Long.toUnsignedString(controlValue, 16)
                    + "|sentinel=0x" + Integer.toUnsignedString(sentinel, 16)
                    + "|tag=0x" + Integer.toUnsignedString(checksum, 16);
        } catch (Throwable throwable) {
            Log.i(LOG_TAG, "ByteGuard P4 probe failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            return "BGP4|0|native_error|" + throwable.getClass().getSimpleName();
        }
    }

    private static void writeIntLe(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >>> 8);
        target[offset + 2] = (byte) (value >>> 16);
        target[offset + 3] = (byte) (value >>> 24);
    }

    private static int readIntLe(byte[] source, int offset) {
        return (source[offset] & 0xff)
                | ((source[offset + 1] & 0xff) << 8)
                | ((source[offset + 2] & 0xff) << 16)
                | ((source[offset + 3] & 0xff) << 24);
    }

    private static long readLongLe(byte[] source, int offset) {
        long output = 0;
        for (int index = 0; index < 8; index++) {
            output |= ((long) (source[offset + index] & 0xff)) << (index * 8);
        }
        return output;
    }

    private static long mixSeedA(int alpha, int beta, int gamma) {
        long output = Integer.toUnsignedLong(alpha)  * 1099511628211L;
        output = Long.rotateLeft(output ^ (Integer.toUnsignedLong(beta) + SEED_SALT_A), (gamma & 0x0f) + 7);
        return output ^ (Integer.toUnsignedLong(gamma) * SEED_SALT_C);
    }

    private static long mixSeedB(int alpha, int beta, int gamma) {
        long output = (Integer.toUnsignedLong(alpha) << 32) | Integer.toUnsignedLong(beta);
        output ^= Integer.toUnsignedLong(gamma) + SEED_SALT_A;
        int rounds = ((alpha ^ beta ^ gamma) & 0x07) + 3;
        for (int i = 0; i < rounds; i++) {
            long mixed = (output ^ Long.rotateLeft(output, ((i * 11 + gamma) & 0x1f) + 1)) * SEED_SALT_B;
            output = (mixed ^ (mixed >>> 29)) + ((long) (i + 1) ^ SEED_SALT_C);
        }
        return output ^ Long.rotateLeft(output, 17);
    }

    private static void loadNativeLibrary() {
        if (loadAttempted) {
            return;
        }
        synchronized (MemoryNativeBridge.class) {
            if (loadAttempted) {
                return;
            }
            loadAttempted = true;
            try {
                System.loadLibrary("magn");
                nativeLoaded = true;
                Log.i(LOG_TAG, "loaded libmagn.so");
            } catch (Throwable throwable) {
                nativeLoaded = false;
                Log.i(LOG_TAG, "load libmagn.so failed " + throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
            }
        }
    }

    private static MemoryScanResult buildScanResult(int targetValue, String[] rows) {
        MemoryScanResult output = new MemoryScanResult();
        output.code = targetValue;
        output.status = "native_direct";
        output.message = "";

        if (rows == null || rows.length == 0) {
            output.message = "empty native scan result";
            return output;
        }

        for (String row : rows) {
            if (row == null) {
                continue;
            }
            String[] fields = row.split("\\|", -1);
            if (fields.length == 0) {
                continue;
            }
            if ("META".equals(fields[0]) && fields.length >= 9) {
                output.code = parseIntOr(fields[1], targetValue);
                output.count = parseIntOr(fields[2], 0);
                output.duration = parseLongOr(fields[3], 0);
                output.retries = parseIntOr(fields[4], 0);
                output.complete = parseIntOr(fields[5], 0) != 0;
                output.startTime = parseLongOr(fields[6], 0);
                output.endTime = parseLongOr(fields[7], 0);
                output.message = fields[8];
            } else if ("MATCH".equals(fields[0]) && fields.length >= 7) {
                MemorySnapshot snapshot = new MemorySnapshot();
                snapshot.timestamp = parseLongOr(fields[1], 0);
                snapshot.pss = parseLongOr(fields[2], 0);
                snapshot.rss = parseLongOr(fields[3], 0);
                snapshot.processName = fields[4];
                snapshot.packageName = fields[5];
                snapshot.uid = parseIntOr(fields[6], targetValue);
                output.snapshots.add(snapshot);
            }
        }
        return output;
    }

    private static MemoryCheckResult buildHookResult(String[] rows) {
        MemoryCheckResult output = new MemoryCheckResult();
        output.status = "native_hook";
        output.message = "";

        if (rows == null || rows.length == 0) {
            output.message = "empty native hook result";
            return output;
        }

        for (String row : rows) {
            if (row == null) {
                continue;
            }
            String[] fields = row.split("\\|", -1);
            if (fields.length == 0) {
                continue;
            }
            if ("HOOK".equals(fields[0]) && fields.length >= 17) {
                output.success = parseIntOr(fields[1], 0) != 0;
                output.resultCode = parseIntOr(fields[2], 0);
                output.cached = parseIntOr(fields[3], 0) != 0;
                output.totalBytes = parseLongOr(fields[4], 0);
                output.freeBytes = parseLongOr(fields[5], 0);
                output.usedBytes = parseLongOr(fields[6], 0);
                output.cacheBytes = parseLongOr(fields[7], 0);
                output.swapBytes = parseLongOr(fields[8], 0);
                output.minFree = parseIntOr(fields[9], 0);
                output.lowMemoryCount = parseIntOr(fields[10], 0);
                output.level = parseIntOr(fields[11], 0);
                output.pressure = parseIntOr(fields[12], 0);
                output.startTime = parseLongOr(fields[13], 0);
                output.endTime = parseLongOr(fields[14], 0);
                output.status = fields[15];
                output.message = fields[16];
            }
        }
        return output;
    }

    private static ProcessMemoryReport buildUnrealSnapshot(String packageName, String[] rows) {
        ProcessMemoryReport output = new ProcessMemoryReport();
        output.packageName = packageName;
        output.status = "native_ue_hotta_fixed_offsets";
        output.errorDetail = "empty native UE snapshot result";

        if (rows == null || rows.length == 0) {
            return output;
        }

        for (String row : rows) {
            if (row == null) {
                continue;
            }
            String[] fields = row.split("\\|", -1);
            if (fields.length == 0) {
                continue;
            }
            if ("META".equals(fields[0]) && fields.length >= 17) {
                output.success = parseIntOr(fields[1], 0) != 0;
                output.status = fields[2];
                output.errorDetail = fields[3];
                output.packageName = fields[4];
                output.pssTotal = parseLongOr(fields[5], 0);
                output.pssPrivate = parseLongOr(fields[6], 0);
                output.pssShared = parseLongOr(fields[7], 0);
                output.rssTotal = parseLongOr(fields[8], 0);
                output.vssTotal = parseLongOr(fields[9], 0);
                output.pidCount = parseIntOr(fields[10], 0);
                output.heapSize = parseLongOr(fields[11], 0);
                output.heapAlloc = parseLongOr(fields[12], 0);
                output.heapFree = parseLongOr(fields[13], 0);
                output.nativeSize = parseLongOr(fields[14], 0);
                output.nativeAlloc = parseLongOr(fields[15], 0);
                output.threadCount = parseIntOr(fields[16], 0);
            } else if ("LOCAL".equals(fields[0]) && fields.length >= 16) {
                output.fdCount = parseIntOr(fields[1], 0);
                output.gcCount = parseLongOr(fields[2], 0);
                output.classCount = parseIntOr(fields[3], -1);
                output.debuggable = parseIntOr(fields[4], 0) != 0;
                output.uptime = parseLongOr(fields[5], 0);
                output.oomAdj = parseIntOr(fields[6], -1);
                output.swapSize = parseLongOr(fields[7], 0);
                output.codeSize = parseLongOr(fields[8], 0);
                output.otherSize = parseLongOr(fields[9], 0);
                output.compressed = parseIntOr(fields[10], 0) != 0;
                output.trimmed = parseIntOr(fields[11], 0) != 0;
                output.cpuPercent = parseDoubleOr(fields[12], 0);
                output.memPercent = parseDoubleOr(fields[13], 0);
                output.loadAverage = parseDoubleOr(fields[14], 0);
                output.reportText = fields[15];
            }
        }
        return output;
    }

    private static int parseIntOr(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static long parseLongOr(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double parseDoubleOr(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
