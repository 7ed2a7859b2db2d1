package com.multi.appspace.runtime.client;

import com.multi.appspace.runtime.remote.memory.AppStatus;
import com.multi.appspace.runtime.remote.memory.MemoryCheckResult;
import com.multi.appspace.runtime.remote.memory.MemoryFlags;
import com.multi.appspace.runtime.remote.memory.MemoryScanResult;
import com.multi.appspace.runtime.remote.memory.ProcessMemoryReport;

/**
 * Memory-tool agent living in a guest process (implemented by client.memory.MemoryAgent). The
 * runtime server's "memory" broker forwards tool commands to it: region and thread dumps, int32
 * scans and writes, time hooks and the game-engine snapshot, teleport and fly commands.
 */
interface IAppService {
    List<MemoryFlags> getMemoryItems();

    AppStatus getStatus();

    String fetchPagePath(String module, String mode, int durationMs);

    MemoryScanResult getMemoryRegion(int value, int maxChecks);

    MemoryCheckResult getMemoryBlock(int sleepMs, long jumpMs, int randomBase, int randomStep);

    boolean isLocked(long address, int value);

    long getSequence(int value);

    String loadToken(String module);

    String loadSetting(String module, boolean enable, boolean dryRun);

    String queryLabel(String module, int maxRows);

    String findTitle(String module, int maxRows);

    String buildPath(String module, boolean dryRun, double maxDistance);

    String findKeyword(String module, int maxRows);

    String mergeTag(String module, boolean dryRun, double maxDistance);

    String encodeEntry(String module, boolean dryRun, double maxDistance);

    String computeOffset(String module, double x, double y, double z, boolean dryRun);

    String computeHash(String module, double x, double y, double z, boolean dryRun);

    String convertTag(String module, boolean enable, boolean dryRun);

    String readConfig(String module);

    String listNearbyObjects(String module, int maxRows, float radius);

    String lookupCode(String module, int maxRows);

    String resolveAlias(String text, int maxRows, int maxBytesMb);

    String computeTileKey(String module, double x, double y, double z, boolean dryRun);

    String getRegionInfo(int maxThreads, int topFrames);

    String getDisplayName(String filter, int maxRows);

    String renderSummary(String module, String objectName, String functionName, String processEvent,
            int peIndex, int paramSize, String hexValue, boolean dryRun);

    ProcessMemoryReport getMemoryEntry(String module);

    void releaseLock(long sessionId);
}
