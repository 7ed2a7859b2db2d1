/*
 * Records app startup evidence as small JSON files under a private directory and turns them into a
 * sectioned plain-text startup report. The writer methods each build one JSON record and name its
 * file with a kind prefix, a timestamp and usually a sequence number. Each write goes through a
 * temp file and a rename, and afterwards the oldest files of that prefix beyond a per-kind cap are
 * deleted. buildReport reads the records back newest first, derives the target package, user,
 * stage and reference time from launch events, then gathers matching crash files, exit-ledger data
 * and summaries from other diagnostics classes. It returns the full text plus a shared copy in
 * which the exit-summary span is swapped and data-directory paths are passed through PathRedactor.
 * Every report line goes through appendLine, which stops adding once the character cap is reached.
 */
package com.multi.appspace.app.product;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.multi.appspace.app.gms.InternalGmsProvisioner;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.memory.DiagnosticsGate;
import com.multi.appspace.runtime.client.memory.MemoryNativeBridge;
import com.multi.appspace.runtime.remote.InstalledPackage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host-local startup evidence collector.  Firebase Crashlytics is treated as an
 * optional transport boundary; every diagnostic conclusion remains derivable
 * from these on-device records.
 */
public final class StartupDiagnostics {

    private static final String TAG = "StartupDiagnostics";
    /**
     * Subdirectory of the app files dir that holds every record kind. Kinds share it and are told
     * apart only by file-name prefix, so prefixes must stay distinct.
     */
    private static final String DIRECTORY = "startup_diagnostics";
    private static final String LAUNCH_PREFIX = "launch_event_";
    private static final String CRASH_ARCHIVE_PREFIX = "recovered_crash_";
    private static final String PROCESS_EXIT_PREFIX = "process_exit_";
    private static final String DRAIN_PREFIX = "crash_drain_";
    /**
     * Used only for exported text files, which live in a separate export directory and are trimmed
     * to MAX_EXPORT_FILES there.
     */
    private static final String SHARE_PREFIX = "magicnte-startup-diagnostic-";
    private static final int SCHEMA_VERSION = 1;
    /**
     * Per-prefix caps enforced by trimFiles after each successful write: the newest N files by
     * modification time survive and older ones are deleted.
     */
    private static final int MAX_LAUNCH_EVENTS = 80;
    private static final int MAX_PROCESS_EXIT_EPISODES = 24;
    private static final int MAX_CRASH_ARCHIVES = 24;
    private static final int MAX_DRAIN_RECORDS = 48;
    private static final int MAX_EXPORT_FILES = 8;
    /**
     * 512 KiB, or 524288 bytes. It is checked both before writing archives and in readFileBytes,
     * so a record that passes the write check can always be read back.
     */
    private static final int MAX_FILE_BYTES = 512 * 1024;
    /**
     * 393216 characters. appendLine stops adding lines at this length, and truncateReport cuts the
     * final text here.
     */
    private static final int MAX_REPORT_CHARS = 384 * 1024;
    /**
     * Symmetric 5-minute window (300000 ms) around the reference time, used to match crash files
     * and exit episodes to a launch.
     */
    private static final long CRASH_MATCH_WINDOW_MS = 5 * 60 * 1000L;
    /**
     * Process-wide counter appended to file names so two records written in the same millisecond
     * still get different names. It restarts at 1 in each process, so names also rely on the
     * timestamp part.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private StartupDiagnostics() {
    }

    /**
     * Writes one launch event and silently does nothing when the context, the event or its package
     * name is missing. The keys written here (packageName, userId, failure, stage, timestampMs)
     * are the ones buildReport, filterByPackage and findLaunchEvent read back. Failures are
     * logged, never thrown.
     */
    public static void persistLaunchEvent(Context context, LaunchTracker.LaunchCrashEvent event) {
        if (context == null || event == null || TextUtils.isEmpty(event.packageName)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("schemaVersion", SCHEMA_VERSION);
            json.put("timestampMs", event.timestampMs);
            json.put("uptimeMs", event.uptimeMs);
            json.put("packageName", event.packageName);
            json.put("userId", event.userId);
            json.put("failure", event.isFailure);
            json.put("stage", event.stage);
            json.put("errorClass", event.errorClass);
            json.put("errorMessage", event.message);
            json.put("errorStack", event.stackTrace);
            json.put("hostPackage", context.getPackageName());
            // currentProcessName looks up this pid among running processes and falls back to
            // "pid:<pid>" when it is not found.
            json.put("hostProcess", currentProcessName(context));
            File directory = persistDirOf(context);
            // Name is prefix, wall time, uptime and sequence, for example timestamps 1700000000000
            // and 5000 with sequence 3 give launch_event_1700000000000_5000_3.json.
            File target = new File(directory, LAUNCH_PREFIX + event.timestampMs + "_"
                    + event.uptimeMs + "_" + SEQUENCE.incrementAndGet() + ".json");
            if (!writeAtomically(directory, target.getName(),
                    json.toString().getBytes(StandardCharsets.UTF_8))) {
                Log.w(TAG, "Unable to persist launch event stage=" + event.stage);
                return;
            }
            // Trimming runs only after a successful write. It also clears leftover .tmp files for
            // this prefix.
            trimFiles(directory, LAUNCH_PREFIX, MAX_LAUNCH_EVENTS);
        } catch (Throwable error) {
            Log.w(TAG, "Unable to build launch diagnostic event", error);
        }
    }

    /**
     * Stores the result of one crash-drain pass. Only a null context is rejected; a null trigger
     * or summary becomes an empty string through truncate.
     */
    public static void persistCrashDrain(Context context, String trigger, String summary) {
        if (context == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            long now = System.currentTimeMillis();
            json.put("schemaVersion", SCHEMA_VERSION);
            json.put("timestampMs", now);
            // The trigger is capped at 1024 characters and the summary at 8192 so one drain record
            // stays small.
            json.put("trigger", truncate(trigger, 1024));
            json.put("summary", truncate(summary, 8 * 1024));
            // A fixed boundary note is stored with every record, and the report prints it under
            // each drain entry as transport=.
            json.put("transportBoundary", "Crashlytics API acceptance only; upload and "
                    + "console visibility are not confirmed");
            File directory = persistDirOf(context);
            File target = new File(directory, DRAIN_PREFIX + now + "_"
                    + SEQUENCE.incrementAndGet() + ".json");
            if (writeAtomically(directory, target.getName(),
                    json.toString().getBytes(StandardCharsets.UTF_8))) {
                trimFiles(directory, DRAIN_PREFIX, MAX_DRAIN_RECORDS);
            }
        } catch (Throwable error) {
            Log.w(TAG, "Unable to persist crash drain result", error);
        }
    }

    /**
     * Archives a recovered crash report and returns true only if the file was written. The
     * caller's JSON is copied by serialising and reparsing, so later edits to the caller's object
     * do not reach the archive.
     */
    public static boolean archiveRecoveredCrash(Context context, JSONObject report, File sourceFile) {
        if (context == null || report == null) {
            return false;
        }
        try {
            JSONObject archive = new JSONObject();
            archive.put("archiveSchemaVersion", SCHEMA_VERSION);
            archive.put("archivedAtMs", System.currentTimeMillis());
            archive.put("sourceFile", sourceFile != null ? sourceFile.getAbsolutePath() : "");
            // Nested under "report"; collectCrashRecords reads it back with
            // optJSONObject("report") and ignores archives without it.
            archive.put("report", new JSONObject(report.toString()));
            // A report without its own timestamp is filed under the archive time. A missing or
            // all-invalid crashId becomes "unknown" through sanitizeId.
            long timestampMs = report.optLong("timestampMs", System.currentTimeMillis());
            String crashId = sanitizeId(report.optString("crashId", "unknown"));
            String fileName = CRASH_ARCHIVE_PREFIX + timestampMs + "_" + crashId
                    + "_" + SEQUENCE.incrementAndGet() + ".json";
            byte[] bytes = archive.toString().getBytes(StandardCharsets.UTF_8);
            // Oversized archives are refused here because readFileBytes would reject them on the
            // way back anyway.
            if (bytes.length <= 0 || bytes.length > MAX_FILE_BYTES) {
                Log.w(TAG, "Recovered crash archive exceeds local limit id=" + crashId);
                return false;
            }
            File directory = persistDirOf(context);
            boolean persisted = writeAtomically(directory, fileName, bytes);
            if (persisted) {
                trimFiles(directory, CRASH_ARCHIVE_PREFIX, MAX_CRASH_ARCHIVES);
                Log.i(TAG, "Archived recovered crash locally id=" + crashId
                        + " file=" + new File(directory, fileName));
            }
            return persisted;
        } catch (Throwable error) {
            Log.w(TAG, "Unable to archive recovered crash", error);
            return false;
        }
    }

    /**
     * Returns true as soon as any file in the record directory carries one of the four record
     * prefixes, with no suffix check. Only when none is found does it ask the exit ledger, and a
     * ledger error counts as no records.
     */
    public static boolean hasPendingDiagnostics(Context context) {
        for (File file : listFiles(persistDirOf(context))) {
            String name = file.getName();
            if (name.startsWith(LAUNCH_PREFIX) || name.startsWith(CRASH_ARCHIVE_PREFIX)
                    || name.startsWith(PROCESS_EXIT_PREFIX) || name.startsWith(DRAIN_PREFIX)) {
                return true;
            }
        }
        try {
            return new ProcessExitLedger(applicationContextOf(context).getFilesDir()).hasRecords();
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Convenience wrapper that keeps only the full, unshared text of the report.
     */
    public static String buildReportText(Context context, String requestedPackage,
                                         int requestedUserId, String explicitStage) {
        return buildReport(context, requestedPackage, requestedUserId,
                explicitStage).text;
    }

    /**
     * Builds the full report. Launch events decide the target and reference time, the other
     * sources are filtered or bounded around that time, and every section is appended in a fixed
     * order. The shared copy is derived from the finished text at the end.
     */
    public static DiagnosticReport buildReport(Context context, String requestedPackage,
                                               int requestedUserId, String explicitStage) {
        Context appContext = applicationContextOf(context);
        File directory = persistDirOf(appContext);
        // Newest first, because listFilesWithPrefix sorts by modification time, latest first.
        List<JSONObject> launchEvents = readRecords(directory, LAUNCH_PREFIX, MAX_LAUNCH_EVENTS);
        // The package is the requested one, else the first non-empty packageName among the newest
        // events, else the hard-coded default package.
        String packageName = TextUtils.isEmpty(requestedPackage)
                ? firstNonEmptyString(launchEvents, "packageName") : requestedPackage;
        if (TextUtils.isEmpty(packageName)) {
            packageName = "com.hottagames.nte";
        }
        // A negative request means "infer". For example, with -1 requested and the newest event
        // holding userId 10, the report targets user 10; with no event holding the key it targets
        // 0.
        int userId = requestedUserId >= 0 ? requestedUserId
                : firstIntValue(launchEvents, "userId", 0);
        // Events whose userId is missing are kept for every user (see filterByPackage).
        List<JSONObject> scopedLaunches = filterByPackage(launchEvents, packageName, userId);
        JSONObject failedEvent = findFailure(scopedLaunches);
        // The newest failure wins over newer successes. For events [success at 2000, failure at
        // 1000] in newest-first order, the reference time is 1000; with no failure it is the
        // newest scoped event's time, and with no events it is now.
        long referenceTimeMs = failedEvent != null
                ? failedEvent.optLong("timestampMs", System.currentTimeMillis())
                : (!scopedLaunches.isEmpty()
                ? scopedLaunches.get(0).optLong("timestampMs", System.currentTimeMillis())
                : System.currentTimeMillis());
        // An explicit stage overrides everything. Otherwise the stage follows the same
        // failure-then-newest choice as the reference time, and it is never null, which
        // buildVerdict's startsWith check relies on.
        String stage = !TextUtils.isEmpty(explicitStage)
                ? explicitStage
                : (failedEvent != null ? failedEvent.optString("stage", "")
                : (!scopedLaunches.isEmpty()
                ? scopedLaunches.get(0).optString("stage", "") : ""));
        PackageState packageState = buildPackageState(appContext, packageName, userId);
        // Only crashes within CRASH_MATCH_WINDOW_MS of the reference time are collected, newest
        // first.
        List<CrashRecord> crashRecords = collectCrashRecords(appContext, directory,
                packageName, userId, referenceTimeMs);
        List<JSONObject> processExitRecords = readRecords(directory,
                PROCESS_EXIT_PREFIX, MAX_PROCESS_EXIT_EPISODES);
        List<ExitInfoRecord> allExitRecords =
                new ProcessExitLedger(appContext.getFilesDir()).listAllRecords();
        SpacePolicyStore.PolicySnapshot exitPolicy =
                SpacePolicyStore.getActivePolicy(appContext);
        // Only 12 drain records are read here even though up to MAX_DRAIN_RECORDS are kept; the
        // drain section prints at most 8.
        List<JSONObject> drainRecords = readRecords(directory, DRAIN_PREFIX, 12);
        // The window end starts at the reference time and is pushed forward to the latest crash,
        // episode or relevant raw exit. The bounded flag starts true only when a failure event
        // exists.
        long exitWindowEndExclusiveMs = referenceTimeMs;
        boolean exitWindowBounded = failedEvent != null;
        // Any crash record, whatever its time, marks the window as bounded.
        for (CrashRecord crash : crashRecords) {
            if (crash.timestampMs > exitWindowEndExclusiveMs) {
                exitWindowEndExclusiveMs = crash.timestampMs;
            }
            exitWindowBounded = true;
        }
        // An episode's latest time is the larger of its first and last timestamps; only a positive
        // value marks the window as bounded.
        for (JSONObject summary : processExitRecords) {
            long latestExitMs = Math.max(summary.optLong("firstTimestampMs", 0L),
                    summary.optLong("lastTimestampMs", 0L));
            if (latestExitMs > exitWindowEndExclusiveMs) {
                exitWindowEndExclusiveMs = latestExitMs;
            }
            if (latestExitMs > 0L) {
                exitWindowBounded = true;
            }
        }
        // Raw ledger records mark the window bounded only when they are relevant by reason and
        // actually move the end forward. For example, reference 1000, crash 1500, episode 1200 and
        // relevant raw exit 1800 give an end of 1800.
        for (ExitInfoRecord raw : allExitRecords) {
            if (ExitReasonFilter.isRelevantExitReason(raw.reason)
                    && raw.timestampMs > exitWindowEndExclusiveMs) {
                exitWindowEndExclusiveMs = raw.timestampMs;
                exitWindowBounded = true;
            }
        }
        UsageSnapshotLoader.QueryResult firebaseExitSummary =
                UsageSnapshotLoader.queryUsage(
                        appContext, exitWindowEndExclusiveMs, exitWindowBounded);
        // The same query result is rendered twice. The call passing true produces the text that
        // replaces this span in the shared copy.
        String firebaseExitSummaryText = ExitSummaryFormatter.formatUsageTrail(
                firebaseExitSummary, false, appContext.getPackageName());
        String firebaseExitSummaryRedactedText = ExitSummaryFormatter.formatUsageTrail(
                firebaseExitSummary, true, appContext.getPackageName());
        IncidentReportLoader.IncidentReport incident =
                IncidentReportLoader.loadLatest(appContext);
        // Initial capacity only; growth is limited by appendLine's cap.
        StringBuilder report = new StringBuilder(32 * 1024);
        appendLine(report, "MagicNTE 本地启动诊断 v1");
        appendLine(report, "说明: 本报告完全在设备本地生成；Firebase 仅为附加传输通道。");
        appendLine(report, "说明: Crashlytics recordException 正常返回不代表已经上传或已在 Console 可见。");
        appendLine(report, "");
        appendSection(report, "初步判断");
        // The verdict line uses the stage, package state, crash list and exit episodes gathered
        // above, so it must run after them.
        appendLine(report, buildVerdict(stage, packageState, crashRecords,
                processExitRecords, packageName, referenceTimeMs));
        appendLine(report, "");
        // Appended directly rather than through appendLine, so this block is not subject to the
        // per-line cap check.
        report.append(incident.toReport());
        appendSection(report, "本次目标");
        appendKeyValue(report, "generatedAt", formatTime(System.currentTimeMillis()));
        appendKeyValue(report, "requestedPackage", packageName);
        appendKeyValue(report, "requestedUserId", String.valueOf(userId));
        appendKeyValue(report, "latestStage", orUnknown(stage));
        appendKeyValue(report, "referenceTime", formatTime(referenceTimeMs));
        appendLine(report, "");
        appendSection(report, "Host 与设备");
        appendHostInfo(report, appContext);
        appendLine(report, "");
        // The probe section appears only when the native bridge reports the candidate as enabled.
        if (MemoryNativeBridge.isCandidateEnabled()) {
            appendSection(report, "ByteGuard P4 候选探针");
            appendProbeResults(report);
            appendLine(report, "");
        }
        appendSection(report, "Guest 当前状态");
        packageState.appendTo(report);
        appendLine(report, "");
        // Shown only for the default package, the only case in which buildPackageState fills
        // gmsHealth; any other package would print "not requested".
        if ("com.hottagames.nte".equals(packageName)) {
            appendSection(report, "Internal GMS 健康检查");
            appendLine(report, packageState.gmsHealth);
            appendLine(report, "");
        }
        appendSection(report, "最近启动事件");
        if (scopedLaunches.isEmpty()) {
            appendLine(report, "未找到本地启动事件。可能是旧版本失败，或启动未进入 LoadingActivity。");
        } else {
            // At most 12 launches, newest first, numbered from 1.
            int count = Math.min(scopedLaunches.size(), 12);
            for (int i = 0; i < count; i++) {
                appendLaunchEvent(report, scopedLaunches.get(i), i + 1);
            }
        }
        appendLine(report, "");
        appendSection(report, "ApplicationExitInfo 原始账本（全 reason）");
        // The note appears only while sampling is off; the ledger listing below prints either way.
        if (!DiagnosticsGate.isMemorySamplingEnabled()) {
            appendLine(report, "运行期内存采样已暂停；保留 ApplicationExitInfo 全退出类型采集与上报。"
                    + "已有内存时间线仅为历史数据。");
        }
        appendLine(report, ExitLedgerCollector.describe(appContext));
        appendLine(report, "firebaseExitInfoMode=" + ExitModeConfig.current().modeName()
                + " modeSource=build-config productPolicySource=" + exitPolicy.source);
        if (allExitRecords.isEmpty()) {
            appendLine(report, "未找到系统当前仍保留的 own-UID ApplicationExitInfo 记录。");
        } else {
            // At most 16 raw records are listed, and the remainder is reported only as a count.
            int exitCount = Math.min(allExitRecords.size(), 16);
            for (int i = 0; i < exitCount; i++) {
                appendExitInfo(report, allExitRecords.get(i), i + 1);
            }
            if (allExitRecords.size() > exitCount) {
                appendLine(report, "其余" + (allExitRecords.size() - exitCount)
                        + "条仍保留在Host私有raw ledger中。");
            }
        }
        appendLine(report, "说明: 所有reason均在本地保存；未知值显示为REASON_<数值>。");
        appendLine(report, "说明: PRE_CURRENT_INSTALL_OR_UPDATE只表示事件早于当前安装/更新时间，"
                + "不会被归到当前Host版本。");
        appendLine(report, "说明: Firebase模式由APK编译配置固定；普通与Official包默认all，"
                + "发送所有reason的去隐私摘要；内部兼容测试可显式使用current，"
                + "仅发送既有LOW_MEMORY/SIGKILL摘要。远端policy不能切换。两种模式都不发送"
                + "description、原始processName、processStateSummary、trace/tombstone或UID。");
        appendLine(report, "说明: all包对每条raw记录最多执行2次、跨Host启动的SDK投递；第一次正常返回后显示为"
                + "retry-pending，第二次后显示为completed。该状态只表示本地有界尝试已经持久化，"
                + "不表示Firebase后端确认送达；正常返回路径每条最多产生1次重复事件。");
        appendLine(report, "");
        // The shared copy swaps this span for the redacted summary.
        int firebaseSummaryStart = report.length();
        report.append(firebaseExitSummaryText);
        // Both offsets bracket a raw append rather than appendLine, so the span is exactly the
        // unredacted summary text and the splice below replaces precisely it.
        int firebaseSummaryEnd = report.length();
        appendSection(report, "系统低内存 / SIGKILL 退出（兼容摘要）");
        appendLine(report, ExitLedgerClassifier.getClassifierStatus(appContext));
        if (processExitRecords.isEmpty()) {
            appendLine(report, "未找到当前安装/更新后归档的 ApplicationExitInfo 低内存 episode。");
            appendLine(report, "说明: 单独的SIGKILL不会上报；必须有同一时间窗内的系统LOW_MEMORY锚点。");
        } else {
            // At most 8 episodes, newest file first.
            int count = Math.min(processExitRecords.size(), 8);
            for (int i = 0; i < count; i++) {
                appendProcessExit(report, processExitRecords.get(i), i + 1);
            }
        }
        appendLine(report, "说明: recentLaunch仅是最近启动上下文，不是PID到Guest身份的证明。");
        appendLine(report, "说明: Firebase只接收有界聚合摘要；本地description和完整entry不上传。");
        appendLine(report, "");
        appendSection(report, "Guest / VA Server Java crash");
        if (crashRecords.isEmpty()) {
            appendLine(report, "未发现与本次启动相关的 Java crash 文件。");
            appendLine(report, "这不能排除 native signal、System.exit、进程被杀、黑屏或 Activity 交接失败。");
        } else {
            // At most 4 crash records, already sorted newest crash first.
            int count = Math.min(crashRecords.size(), 4);
            for (int i = 0; i < count; i++) {
                appendCrashRecord(report, crashRecords.get(i), i + 1);
            }
        }
        appendLine(report, "");
        appendSection(report, "Crash drain / Firebase 传输边界");
        if (drainRecords.isEmpty()) {
            appendLine(report, "没有本地 drain 记录；Firebase 可能未初始化，或尚未执行扫描。");
        } else {
            // Each drain record prints its time, trigger, summary and stored transport note;
            // missing fields fall back to empty or "unknown".
            int count = Math.min(drainRecords.size(), 8);
            for (int i = 0; i < count; i++) {
                JSONObject record = drainRecords.get(i);
                appendLine(report, "[" + (i + 1) + "] "
                        + formatTime(record.optLong("timestampMs", 0L))
                        + " trigger=" + record.optString("trigger", ""));
                appendLine(report, "    " + record.optString("summary", ""));
                appendLine(report, "    transport=" + record.optString("transportBoundary", "unknown"));
            }
        }
        appendLine(report, "");
        appendSection(report, "Diagnostics V2 Firebase incident 摘要");
        appendLine(report, IncidentUploadStateStore.describe(appContext));
        appendLine(report, "说明: SDK_ACCEPTED只表示本地Firebase SDK调用正常返回，不是后端ACK，也不证明事件已上传或已在Console可见。");
        appendLine(report, "说明: 本摘要只显示汇总计数；incident ID、package/class、PID/UID、"
                + "精确内存、trace/tombstone及artifact不会进入该摘要。");
        appendLine(report, "");
        appendSection(report, "Runtime anomaly / 非致命异常");
        appendLine(report, DiagnosticsAudit.getReporterStatus(appContext));
        appendLine(report, "说明: written、accepted_by_sdk、enqueued和visible_in_console是不同边界。");
        appendLine(report, "");
        appendSection(report, "Framework 身份边界审计");
        appendLine(report, DiagnosticsAudit.buildIdentityBoundaryReport(
                appContext, packageName, userId));
        appendLine(report, "说明: 快照只记录方法类型签名与布尔身份信号，不记录Binder实参内容。");
        appendLine(report, "");
        appendSection(report, "最近一次 GMS 登录时间线");
        appendLine(report, DiagnosticsAudit.getLoginTimeline(appContext));
        appendLine(report, "说明: 同时读取Host本地archive和尚未drain的Guest pending；无需ADB或Firebase Console。");
        appendLine(report, "");
        appendSection(report, "本地文件");
        appendKeyValue(report, "archiveDirectory", directory.getAbsolutePath());
        appendKeyValue(report, "eventFiles", String.valueOf(countFiles(directory, LAUNCH_PREFIX)));
        appendKeyValue(report, "recoveredCrashFiles",
                String.valueOf(countFiles(directory, CRASH_ARCHIVE_PREFIX)));
        appendKeyValue(report, "processExitFiles",
                String.valueOf(countFiles(directory, PROCESS_EXIT_PREFIX)));
        appendKeyValue(report, "rawExitLedgerRecords",
                String.valueOf(allExitRecords.size()));
        appendKeyValue(report, "drainFiles", String.valueOf(countFiles(directory, DRAIN_PREFIX)));
        // The raw text is captured before any substitution; it becomes DiagnosticReport.text.
        String rawText = report.toString();
        String firebaseExitSummaryForSharing = firebaseExitSummaryRedactedText;
        // Rebuilds the text around the recorded offsets, placing the summary variant rendered with
        // true where the full summary was.
        String recoveredRedactedText = rawText.substring(0, firebaseSummaryStart)
                + firebaseExitSummaryForSharing
                + rawText.substring(firebaseSummaryEnd);
        // Occurrences of the app data directory are handed to PathRedactor only for the shared
        // copy, so the raw text keeps full paths.
        String sharedText = PathRedactor.redact(recoveredRedactedText,
                appContext.getApplicationInfo().dataDir);
        // Each text is truncated on its own, so the shared copy may be cut at a different point
        // than the raw text.
        return new DiagnosticReport(truncateReport(rawText),
                truncateReport(sharedText), incident);
    }

    /**
     * Returns the newest process-exit episodes, capped at MAX_PROCESS_EXIT_EPISODES. For example,
     * asking for 100 returns at most 24, and a null context or a non-positive count returns an
     * empty list.
     */
    static List<JSONObject> readProcessExits(Context context, int maxEpisodes) {
        if (context == null || maxEpisodes <= 0) {
            return Collections.emptyList();
        }
        return readRecords(persistDirOf(context), PROCESS_EXIT_PREFIX,
                Math.min(maxEpisodes, MAX_PROCESS_EXIT_EPISODES));
    }

    /**
     * Archives one low-memory episode under a name built only from its last timestamp and
     * sanitised episode id, with no sequence number. The same episode therefore always maps to the
     * same file. It returns false for a missing id, a non-positive timestamp, an oversized summary
     * or a failed write.
     */
    static boolean archiveProcessExit(Context context, JSONObject summary) {
        if (context == null || summary == null) {
            return false;
        }
        try {
            String episodeId = sanitizeId(summary.optString("episodeId", ""));
            long storageAnchorMs = summary.optLong("lastTimestampMs", 0L);
            // sanitizeId maps an empty or fully invalid id to "unknown", so such episodes are
            // refused rather than filed under a shared name.
            if (storageAnchorMs <= 0 || "unknown".equals(episodeId)) {
                return false;
            }
            String fileName = PROCESS_EXIT_PREFIX + storageAnchorMs
                    + "_" + episodeId + ".json";
            byte[] bytes = summary.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length <= 0 || bytes.length > MAX_FILE_BYTES) {
                Log.w(TAG, "Process-exit archive exceeds local limit id=" + episodeId);
                return false;
            }
            File directory = persistDirOf(context);
            File target = new File(directory, fileName);
            // An existing file means this episode was archived before. The call reports success
            // without rewriting the file or trimming.
            if (target.isFile()) {
                return true;
            }
            boolean persisted = writeAtomically(directory, target.getName(), bytes);
            if (persisted) {
                trimFiles(directory, PROCESS_EXIT_PREFIX, MAX_PROCESS_EXIT_EPISODES);
                Log.i(TAG, "Archived process-exit episode id=" + episodeId + " file=" + target);
            }
            return persisted;
        } catch (Throwable error) {
            Log.w(TAG, "Unable to archive process-exit episode", error);
            return false;
        }
    }

    /**
     * Finds the newest non-failure launch event in the window [timestampMs - windowMs, timestampMs
     * + 2000] that has a package name. For example, timestampMs 10000 and windowMs 5000 give
     * [5000, 12000]; among events at 4000, 9000 and 11500, the one at 11500 is chosen. It returns
     * null for invalid arguments or no match.
     */
    static LaunchEvent findLaunchEvent(Context context, long timestampMs, long windowMs) {
        if (context == null || timestampMs <= 0 || windowMs <= 0) {
            return null;
        }
        List<JSONObject> records = readRecords(persistDirOf(context),
                LAUNCH_PREFIX, MAX_LAUNCH_EVENTS);
        // Clamped at 0 so a window larger than the timestamp does not produce a negative bound.
        long lowerBound = Math.max(0L, timestampMs - windowMs);
        // Allows events stamped up to 2 seconds after the given time.
        long upperBound = timestampMs + 2_000L;
        JSONObject bestRecord = null;
        long bestTimestampMs = Long.MIN_VALUE;
        for (JSONObject record : records) {
            if (record == null || record.optBoolean("failure", false)) {
                continue;
            }
            long recordTimestampMs = record.optLong("timestampMs", 0L);
            String packageName = record.optString("packageName", "");
            if (recordTimestampMs < lowerBound
                    || recordTimestampMs > upperBound
                    || TextUtils.isEmpty(packageName)) {
                continue;
            }
            if (bestRecord == null || recordTimestampMs > bestTimestampMs) {
                bestRecord = record;
                bestTimestampMs = recordTimestampMs;
            }
        }
        if (bestRecord == null) {
            return null;
        }
        // A record without userId yields -1, and null strings are normalised by the LaunchEvent
        // constructor.
        return new LaunchEvent(bestRecord.optString("packageName", ""),
                bestRecord.optInt("userId", -1),
                bestRecord.optString("stage", ""), bestTimestampMs);
    }

    /**
     * Only builds the path; the directory is created lazily by writeAtomically, and readers treat
     * a missing directory as empty.
     */
    private static File persistDirOf(Context context) {
        return new File(applicationContextOf(context).getFilesDir(), DIRECTORY);
    }

    /**
     * Inspects the guest package from several angles. Each probe has its own try block, so one
     * failing probe leaves the others intact and adds a line to inspectionErrors instead. Fields
     * not reached keep their defaults, which are printed as they are.
     */
    private static PackageState buildPackageState(Context context, String packageName, int userId) {
        PackageState state = new PackageState(packageName, userId);
        try {
            InstalledPackage installed = SpaceRuntime.get().getInstalledPackage(packageName, 0);
            state.installed = installed != null;
            if (installed != null) {
                state.apkPath = nullToEmpty(installed.apkPath);
                state.libPath = nullToEmpty(installed.libPath);
                // Stored as Arrays.toString text, for example "[0, 10]", purely for display.
                state.installedUsers = Arrays.toString(installed.getInstalledUsers());
                PackageInfo info = installed.getPackageInfo(userId);
                if (info != null) {
                    state.versionCode = info.versionCode;
                    state.versionName = nullToEmpty(info.versionName);
                    ApplicationInfo applicationInfo = info.applicationInfo;
                    if (applicationInfo != null) {
                        state.targetSdk = applicationInfo.targetSdkVersion;
                    }
                }
            }
        } catch (Throwable error) {
            state.inspectionErrors.add("installed state: " + describeThrowable(error));
        }
        try {
            Intent intent = SpaceRuntime.get().getLaunchIntent(packageName, userId);
            state.launchIntentAvailable = intent != null;
            // The intent is stored in its URI form, or an empty string when there is no launch
            // intent.
            state.launchIntent = intent != null ? intent.toUri(0) : "";
        } catch (Throwable error) {
            state.inspectionErrors.add("launch intent: " + describeThrowable(error));
        }
        try {
            state.running = SpaceRuntime.get().isAppRunning(packageName, userId);
        } catch (Throwable error) {
            state.inspectionErrors.add("running state: " + describeThrowable(error));
        }
        try {
            // For every host process, the runtime client is asked which guest process that pid
            // hosts.
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager != null
                    ? manager.getRunningAppProcesses() : null;
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    String guestProcess = ActivityManagerClient.getInstance().getAppProcessName2(info.pid);
                    // Matches the package itself or one of its sub-processes. For package "a.b"
                    // this accepts "a.b" and "a.b:remote" but not "a.bc".
                    if (guestProcess != null && (guestProcess.equals(packageName)
                            || guestProcess.startsWith(packageName + ":"))) {
                        state.runningProcesses.add("pid=" + info.pid + " importance=" + info.importance
                                + " guestProcess=" + guestProcess + " hostProcess=" + info.processName);
                    }
                }
            }
        } catch (Throwable error) {
            state.inspectionErrors.add("process list: " + describeThrowable(error));
        }
        // GMS health is inspected only for the default package; a failure replaces the text with
        // the exception description.
        if ("com.hottagames.nte".equals(packageName)) {
            try {
                state.gmsHealth = InternalGmsProvisioner.currentStatus().describe().trim();
            } catch (Throwable error) {
                state.gmsHealth = "GMS health inspection failed: " + describeThrowable(error);
            }
        }
        return state;
    }

    /**
     * Chooses one verdict line by fixed priority: a guest Java crash, then a runtime-server crash,
     * then a matching low-memory episode, then known launch stages, then a fallback based on
     * whether the guest is running. Precondition: stage is non-null, as buildReport guarantees.
     */
    private static String buildVerdict(String stage, PackageState packageState,
                                       List<CrashRecord> crashRecords,
                                       List<JSONObject> processExitRecords,
                                       String packageName, long referenceTimeMs) {
        boolean hasGuestCrash = false;
        boolean hasRuntimeCrash = false;
        String topException = "";
        String rootCause = "";
        for (CrashRecord record : crashRecords) {
            String sourceType = record.report.optString("sourceProcessType", "");
            // Guest crashes win regardless of their position in the list; the loop stops at the
            // first one found.
            if ("GUEST_APP".equals(sourceType)) {
                hasGuestCrash = true;
                topException = record.report.optString("exceptionClassName", "unknown");
                rootCause = rootCauseClassName(record.report);
                break;
            }
            if ("RUNTIME_SERVER".equals(sourceType)) {
                hasRuntimeCrash = true;
                topException = record.report.optString("exceptionClassName", "unknown");
                rootCause = rootCauseClassName(record.report);
            }
        }
        if (hasGuestCrash) {
            // The root cause is added only when present and different from the top exception
            // class.
            return "已捕获 Guest Java fatal（" + topException
                    + (TextUtils.isEmpty(rootCause) || rootCause.equals(topException)
                    ? "" : "，root cause=" + rootCause) + "）；根因栈保存在下方 crash 段与本地 archive 文件中。";
        }
        if (hasRuntimeCrash) {
            return "本次启动时间窗内捕获到 MagicNTE 服务进程 Java fatal（" + topException
                    + (TextUtils.isEmpty(rootCause) || rootCause.equals(topException)
                    ? "" : "，root cause=" + rootCause) + "）；优先按服务进程崩溃处理。";
        }
        // Consulted only when no Java crash was matched. findRecentLaunchRecord returns the first
        // qualifying episode in newest-file order.
        JSONObject matchingExit = findRecentLaunchRecord(processExitRecords,
                packageName, referenceTimeMs);
        if (matchingExit != null) {
            return "系统退出账本确认最近一次为" + matchingExit.optString("eventCode", "container.exit.unknown")
                    + "：LOW_MEMORY=" + matchingExit.optInt("lowMemoryCount", 0)
                    + "，SIGKILL=" + matchingExit.optInt("sigkillCount", 0)
                    + "，Host主进程被低内存杀=" + matchingExit.optBoolean("mainHostLowMemory", false)
                    + "。这类退出不进入Java/native handler，详见下方系统退出段。";
        }
        if ("gms_provisioning_failed".equals(stage)) {
            return "失败发生在 Guest 启动前的 Internal GMS 门禁；请查看 GMS 健康检查段。";
        }
        // All of these stages, including any start_activity_result_ variant, describe host-side
        // launch preparation failures.
        if ("launch_intent_missing".equals(stage)
                || "loading_intent_missing".equals(stage)
                || "app_model_missing".equals(stage)
                || "permission_launch_intent_missing".equals(stage)
                || stage.startsWith("start_activity_result_")
                || "start_activity_exception".equals(stage)) {
            return "失败发生在 Host 启动准备或 startActivity 提交阶段，尚不能归因于 Guest crash。";
        }
        // For callback failures or timeouts, the verdict depends on whether the guest is currently
        // running.
        if ("ui_callback_failed".equals(stage) || "ui_callback_timeout".equals(stage)) {
            return packageState.running
                    ? "未发现 Java crash，且 Guest 当前仍在运行；更像 Activity/UI 回调交接失败或超时。"
                    : "未发现 Java crash，Guest 当前也未运行；需继续排查 native 退出、System.exit、进程被杀或早期黑屏。";
        }
        if ("ui_callback_opened".equals(stage)) {
            return packageState.running
                    ? "最近一次启动已收到成功回调，Guest 当前也在运行；没有本地启动失败证据。"
                    : "最近一次启动已收到成功回调；Guest 当前未运行，可能已正常退出、被停止或设备刚完成 Host 更新。";
        }
        return packageState.running
                ? "Guest 当前处于运行状态；最近失败可能已恢复，或属于回调/界面交接问题。"
                : "当前没有足够证据归因。报告已保留启动阶段、Guest 状态、GMS 健康度和本地 crash 扫描结果。";
    }

    /**
     * Returns the first episode whose recent-launch package equals the target and whose last
     * timestamp lies within 5 minutes of the reference. For example, with reference 1000000, an
     * episode at 1250000 matches (a difference of 250000) and one at 1400000 does not.
     */
    private static JSONObject findRecentLaunchRecord(List<JSONObject> records,
                                                     String packageName,
                                                     long referenceTimeMs) {
        if (records == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        for (JSONObject record : records) {
            if (!packageName.equals(record.optString("recentLaunchPackage", ""))) {
                continue;
            }
            long lastTimestampMs = record.optLong("lastTimestampMs", 0L);
            if (lastTimestampMs > 0
                    && Math.abs(lastTimestampMs - referenceTimeMs) <= CRASH_MATCH_WINDOW_MS) {
                return record;
            }
        }
        return null;
    }

    /**
     * Gathers crash reports from local archives first and then from pending spool files, keeping
     * only those relevant to the target and window. Because archives are added first, a pending
     * file with the same crashId as an archive is dropped. The combined list is finally sorted by
     * crash time, newest first.
     */
    private static List<CrashRecord> collectCrashRecords(Context context, File directory,
                                                         String packageName, int userId,
                                                         long referenceTimeMs) {
        ArrayList<CrashRecord> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (File file : listFilesWithPrefix(directory, CRASH_ARCHIVE_PREFIX)) {
            try {
                JSONObject archive = readJson(file);
                JSONObject report = archive.optJSONObject("report");
                if (report != null && isRelevantRecord(report, packageName, referenceTimeMs)) {
                    addCrashRecord(result, seen, report, "local-archive", file);
                }
            } catch (Throwable error) {
                Log.w(TAG, "Unable to read local crash archive=" + file, error);
            }
        }
        List<File> pendingFiles = new ArrayList<>();
        // Guest spool directories are derived from the guest's per-user data path and are skipped
        // when the user is negative or the package is empty.
        if (userId >= 0 && !TextUtils.isEmpty(packageName)) {
            File guestData = UserDataPaths.userDataFile(new File(context.getApplicationInfo().dataDir),
                    userId, packageName);
            pendingFiles.addAll(listPendingFiles(new File(new File(guestData, "files"),
                    "guest_java_crash_spool")));
            pendingFiles.addAll(listPendingFiles(new File(new File(guestData, "cache"),
                    "guest_java_crash_spool_fallback")));
        }
        // Server spools under the host files and no-backup directories are read for every package.
        pendingFiles.addAll(listPendingFiles(new File(context.getFilesDir(),
                "server_java_crash_spool")));
        pendingFiles.addAll(listPendingFiles(new File(context.getNoBackupFilesDir(),
                "server_java_crash_spool_fallback")));
        // Pending files are sorted newest-modified first before deduplication, so among duplicates
        // without an archive the most recently modified file is kept.
        Collections.sort(pendingFiles, StartupDiagnostics::compareByModified);
        for (File file : pendingFiles) {
            try {
                JSONObject report = readJson(file);
                if (isRelevantRecord(report, packageName, referenceTimeMs)) {
                    addCrashRecord(result, seen, report, "pending-spool", file);
                }
            } catch (Throwable error) {
                Log.w(TAG, "Unable to read pending crash=" + file, error);
            }
        }
        Collections.sort(result, StartupDiagnostics::compareCrashRecords);
        return result;
    }

    /**
     * A guest crash must name the target package and fall within the window. A runtime-server
     * crash needs only the time window. Any other source type, or a missing or zero timestamp, is
     * excluded.
     */
    private static boolean isRelevantRecord(JSONObject report, String packageName,
                                            long referenceTimeMs) {
        String sourceType = report.optString("sourceProcessType", "");
        if ("GUEST_APP".equals(sourceType)) {
            long timestampMs = report.optLong("timestampMs", 0L);
            return packageName.equals(report.optString("guestPackage", ""))
                    && timestampMs > 0 && Math.abs(timestampMs - referenceTimeMs)
                    <= CRASH_MATCH_WINDOW_MS;
        }
        if ("RUNTIME_SERVER".equals(sourceType)) {
            long timestampMs = report.optLong("timestampMs", 0L);
            return timestampMs > 0 && Math.abs(timestampMs - referenceTimeMs)
                    <= CRASH_MATCH_WINDOW_MS;
        }
        return false;
    }

    /**
     * Deduplicates by crashId, falling back to the file path and then to the whole JSON text when
     * there is no id; Set.add returning false skips the duplicate.
     */
    private static void addCrashRecord(List<CrashRecord> result, Set<String> seen, JSONObject report,
                                       String origin, File file) {
        String key = report.optString("crashId", "");
        if (TextUtils.isEmpty(key)) {
            key = file != null ? file.getAbsolutePath() : report.toString();
        }
        if (seen.add(key)) {
            result.add(new CrashRecord(report, origin, file));
        }
    }

    /**
     * A missing directory yields an empty list. Only regular files ending in .pending are
     * returned, unsorted.
     */
    private static List<File> listPendingFiles(File directory) {
        ArrayList<File> result = new ArrayList<>();
        if (!directory.isDirectory()) {
            return result;
        }
        for (File file : listFiles(directory)) {
            if (file.isFile() && file.getName().endsWith(".pending")) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * In-progress .tmp files are excluded so readers never parse a half-written record. The result
     * is sorted newest first.
     */
    private static List<File> listFilesWithPrefix(File directory, String prefix) {
        ArrayList<File> result = new ArrayList<>();
        for (File file : listFiles(directory)) {
            if (file.isFile() && file.getName().startsWith(prefix)
                    && !file.getName().endsWith(".tmp")) {
                result.add(file);
            }
        }
        Collections.sort(result, StartupDiagnostics::compareFiles);
        return result;
    }

    /**
     * A null directory, a path that is not a directory (listFiles returns null) or any error all
     * become an empty array, so callers can iterate without checks.
     */
    private static File[] listFiles(File directory) {
        try {
            File[] result = directory != null ? directory.listFiles() : null;
            return result != null ? result : new File[0];
        } catch (Throwable ignored) {
            return new File[0];
        }
    }

    /**
     * Keeps the first maxCount files in newest-first order and deletes the rest, ignoring delete
     * failures. For example, 82 launch files with a cap of 80 lose the two oldest. Leftover .tmp
     * files for the prefix are then removed.
     */
    private static void trimFiles(File directory, String prefix, int maxCount) {
        List<File> files = listFilesWithPrefix(directory, prefix);
        for (int i = maxCount; i < files.size(); i++) {
            files.get(i).delete();
        }
        for (File file : listFiles(directory)) {
            if (file.getName().startsWith(prefix) && file.getName().endsWith(".tmp")) {
                file.delete();
            }
        }
    }

    /**
     * Parses files newest first until maxCount records have been read. Unreadable files are logged
     * and do not use a slot, so with a cap of 12 and a corrupt newest file, files 2 to 13 are
     * returned.
     */
    private static List<JSONObject> readRecords(File directory, String prefix, int maxCount) {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (File file : listFilesWithPrefix(directory, prefix)) {
            if (result.size() >= maxCount) {
                break;
            }
            try {
                result.add(readJson(file));
            } catch (Throwable error) {
                Log.w(TAG, "Ignoring unreadable diagnostic record=" + file, error);
            }
        }
        return result;
    }

    /**
     * Throws on an invalid length, an I/O error or malformed JSON; callers catch and skip.
     */
    private static JSONObject readJson(File file) throws Exception {
        byte[] bytes = readFileBytes(file);
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Rejects empty files and files over MAX_FILE_BYTES before opening them. The running total is
     * rechecked during the read in case the file grew after length() was taken. The int cast is
     * within range because length is at most 524288 here.
     */
    private static byte[] readFileBytes(File file) throws Exception {
        long length = file.length();
        if (length <= 0 || length > MAX_FILE_BYTES) {
            throw new IllegalStateException("invalid file length=" + length);
        }
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) length);
            byte[] buffer = new byte[8192];
            int count;
            int total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > MAX_FILE_BYTES) {
                    throw new IllegalStateException("file exceeds local read limit");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Writes bytes to name.tmp, flushes and syncs them, then renames the temp file onto the final
     * name. The final name therefore only ever appears with complete contents. It returns false
     * for a null directory, empty or null bytes, a directory that cannot be created, a
     * non-directory path, any I/O error or a failed rename.
     */
    private static boolean writeAtomically(File directory, String fileName, byte[] bytes) {
        if (directory == null || bytes == null || bytes.length == 0) {
            return false;
        }
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                return false;
            }
            if (!directory.isDirectory()) {
                return false;
            }
            File target = new File(directory, fileName);
            File temporary = new File(directory, fileName + ".tmp");
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(temporary);
                output.write(bytes);
                output.flush();
                // The sync pushes the bytes to storage before the rename makes them visible under
                // the final name.
                output.getFD().sync();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
            // On a failed rename the temp file is removed and the target name is left as the
            // rename left it.
            if (!temporary.renameTo(target)) {
                if (temporary.exists()) {
                    temporary.delete();
                }
                return false;
            }
            if (temporary.exists()) {
                temporary.delete();
            }
            return true;
        } catch (Throwable error) {
            Log.w(TAG, "Atomic diagnostic write failed name=" + fileName, error);
            return false;
        } finally {
            // Runs on every exit path, including thrown errors, so no temp file is left behind by
            // this call.
            File temporary = new File(directory, fileName + ".tmp");
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Calls the native probe with each fixed argument triple, printing every raw result line.
     * Results starting with "BGP4|1|ok|" count as passes. A final summary line gives the pass
     * count and the elapsed time measured with elapsedRealtime.
     */
    private static void appendProbeResults(StringBuilder report) {
        int[][] vectors = {
                {0, 0, 0}, {1, 2, 3}, {-1, 0, 1},
                {Integer.MIN_VALUE, Integer.MAX_VALUE, 0x13579bdf},
                {0x11223344, 0x55667788, 0x7f00ff01}, {42, 42, 42},
                {2026, 7, 31}, {Integer.MAX_VALUE, 1 << 30, 1 << 29}, {0x01010101, 0x10101010, 0x5a5a5a5a},
                {-123456789, 987654321, -20260731}
        };
        long startedAt = SystemClock.elapsedRealtime();
        int pass = 0;
        for (int i = 0; i < vectors.length; i++) {
            String result = MemoryNativeBridge.probeByteGuardP4(vectors[i][0], vectors[i][1], vectors[i][2]);
            if (result.startsWith("BGP4|1|ok|")) {
                pass++;
            }
            appendLine(report, "[" + (i + 1) + "] " + result);
        }
        appendKeyValue(report, "probeSummary", pass + "/" + vectors.length + " passed; elapsedMs="
                + (SystemClock.elapsedRealtime() - startedAt));
    }

    /**
     * Prints one crash as a header with its origin and file, identity and capture fields (-1 or
     * empty when absent), the exception line, its stack, and then each cause in array order with
     * its own stack.
     */
    private static void appendCrashRecord(StringBuilder report, CrashRecord crashRecord, int index) {
        JSONObject json = crashRecord.report;
        appendLine(report, "[" + index + "] origin=" + crashRecord.origin
                + " file=" + (crashRecord.file != null ? crashRecord.file.getAbsolutePath() : ""));
        appendLine(report, "    time=" + formatTime(crashRecord.timestampMs)
                + " crashId=" + json.optString("crashId", "")
                + " source=" + json.optString("sourceProcessType", ""));
        appendLine(report, "    guest=" + json.optString("guestPackage", "")
                + " process=" + json.optString("guestProcess", "")
                + " user=" + json.optInt("userId", -1)
                + " vuid=" + json.optInt("vuid", -1)
                + " vpid=" + json.optInt("vpid", -1));
        appendLine(report, "    hostProcess=" + json.optString("hostProcess", "")
                + " pid=" + json.optInt("pid", -1)
                + " tid=" + json.optInt("tid", -1)
                + " thread=" + json.optString("threadName", "")
                + " main=" + json.optBoolean("mainThread", false));
        appendLine(report, "    capture=" + json.optString("captureLayer", "")
                + " handler=" + json.optString("handlerState", "")
                + " storage=" + json.optString("storageBackend", "")
                + " truncated=" + json.optBoolean("truncated", false));
        appendLine(report, "    " + json.optString("exceptionClassName", "unknown") + ": "
                + json.optString("exceptionMessage", ""));
        appendStackFrames(report, json.optJSONArray("stackFrames"), "        ");
        JSONArray causes = json.optJSONArray("causes");
        if (causes != null) {
            for (int i = 0; i < causes.length(); i++) {
                JSONObject cause = causes.optJSONObject(i);
                if (cause == null) {
                    continue;
                }
                appendLine(report, "    Caused by "
                        + cause.optString("exceptionClassName", "unknown") + ": "
                        + cause.optString("exceptionMessage", ""));
                appendStackFrames(report, cause.optJSONArray("stackFrames"), "        ");
            }
        }
    }

    private static void appendStackFrames(StringBuilder report, JSONArray frames, String indent) {
        if (frames == null) {
            appendLine(report, indent + "<no stack frames>");
            return;
        }
        int count = Math.min(frames.length(), 256);
        for (int i = 0; i < count; i++) {
            JSONObject frame = frames.optJSONObject(i);
            if (frame == null) {
                continue;
            }
            String fileName = frame.optString("fileName", "Unknown Source");
            int lineNumber = frame.optInt("lineNumber", -1);
            String location = fileName + (lineNumber >= 0 ? ":" + lineNumber : "");
            appendLine(report, indent + "at " + frame.optString("className", "")
                    + "." + frame.optString("methodName", "") + "(" + location + ")");
        }
    }

    /**
     * The outcome is FAILED for failure records, SUCCEEDED for the ui_callback_opened stage and
     * ACCEPTED otherwise. The error line appears only when a class or message exists, and the
     * stored stack is split into indented lines.
     */
    private static void appendLaunchEvent(StringBuilder report, JSONObject json, int index) {
        String stage = json.optString("stage", "");
        String result = json.optBoolean("failure", false) ? "FAILED"
                : ("ui_callback_opened".equals(stage) ? "SUCCEEDED" : "ACCEPTED");
        appendLine(report, "[" + index + "] " + formatTime(json.optLong("timestampMs", 0L))
                + " outcome=" + result
                + " stage=" + stage
                + " user=" + json.optInt("userId", -1));
        String errorClass = json.optString("errorClass", "");
        String errorMessage = json.optString("errorMessage", "");
        if (!TextUtils.isEmpty(errorClass) || !TextUtils.isEmpty(errorMessage)) {
            appendLine(report, "    error=" + errorClass + ": " + errorMessage);
        }
        String stack = json.optString("errorStack", "");
        if (!TextUtils.isEmpty(stack)) {
            appendLines(report, stack, "    ");
        }
    }

    /**
     * Prints the episode time range, counters and recent-launch context, then at most 16 entries.
     * A signal name is appended in parentheses only when present, and descriptions are cut to 512
     * characters.
     */
    private static void appendProcessExit(StringBuilder report, JSONObject json, int index) {
        appendLine(report, "[" + index + "] "
                + formatTime(json.optLong("firstTimestampMs", 0L)) + " .. "
                + formatTime(json.optLong("lastTimestampMs", 0L))
                + " code=" + json.optString("eventCode", "")
                + " id=" + json.optString("episodeId", ""));
        appendLine(report, "    lowMemory=" + json.optInt("lowMemoryCount", 0)
                + " sigkill=" + json.optInt("sigkillCount", 0)
                + " foregroundSigkill=" + json.optInt("foregroundSigkillCount", 0)
                + " mainHostLowMemory=" + json.optBoolean("mainHostLowMemory", false));
        appendLine(report, "    maxPssKb=" + json.optLong("maxPssKb", 0L)
                + " maxRssKb=" + json.optLong("maxRssKb", 0L)
                + " lmkReportSupported=" + json.optBoolean("lowMemoryKillReportSupported", false));
        appendLine(report, "    recentLaunch=" + orUnknown(json.optString("recentLaunchPackage", ""))
                + " user=" + json.optInt("recentLaunchUserId", -1)
                + " stage=" + orUnknown(json.optString("recentLaunchStage", ""))
                + " at=" + formatTime(json.optLong("recentLaunchTimestampMs", 0L))
                + " attribution=" + json.optString("recentLaunchAttribution", "UNAVAILABLE"));
        JSONArray entries = json.optJSONArray("entries");
        if (entries == null) {
            appendLine(report, "    <no exit entries>");
            return;
        }
        int count = Math.min(entries.length(), 16);
        for (int i = 0; i < count; i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            appendLine(report, "    - " + formatTime(entry.optLong("timestampMs", 0L))
                    + " process=" + entry.optString("processName", "")
                    + " pid=" + entry.optInt("pid", -1)
                    + " reason=" + entry.optString("reasonName", "")
                    + " status=" + entry.optInt("status", 0)
                    + (TextUtils.isEmpty(entry.optString("signalName", ""))
                    ? "" : "(" + entry.optString("signalName", "") + ")")
                    + " importance=" + entry.optInt("importance", -1)
                    + " pssKb=" + entry.optLong("pssKb", 0L)
                    + " rssKb=" + entry.optLong("rssKb", 0L));
            String description = entry.optString("description", "");
            if (!TextUtils.isEmpty(description)) {
                appendLine(report, "      description=" + truncate(description, 512));
            }
        }
        if (entries.length() > count) {
            appendLine(report, "    其余" + (entries.length() - count) + "条仅保留在本地JSON中。");
        }
    }

    /**
     * Formats one raw ledger record. processStateSummary and trace are dereferenced directly, so
     * both must be non-null on every record. Trace errors are cut to 256 characters and
     * descriptions to 512.
     */
    private static void appendExitInfo(StringBuilder report, ExitInfoRecord record, int index) {
        appendLine(report, "[" + index + "] "
                + formatTime(record.timestampMs)
                + " process=" + record.processName
                + " pid=" + record.pid);
        appendLine(report, "    reason=" + record.reasonName
                + "(" + record.reason + ") status=" + record.status
                + " importance=" + record.importance
                + " pssKb=" + record.pssKb
                + " rssKb=" + record.rssKb);
        appendLine(report, "    fingerprint=" + record.exitFingerprint
                + " firstObserved=" + formatTime(record.firstObservedAtMs)
                + " lastObserved=" + formatTime(record.lastObservedAtMs));
        appendLine(report, "    binaryAttribution=" + record.binaryAttribution
                + " collectorHostVersion=" + record.hostVersionName
                + "(" + record.hostVersionCode + ")");
        appendLine(report, "    processStateSummary=" + record.processStateSummary.encoding
                + " stored/original=" + record.processStateSummary.storedBytes
                + "/" + record.processStateSummary.originalBytes
                + " truncated=" + record.processStateSummary.truncated);
        appendLine(report, "    trace=" + record.trace.state
                + " capability=" + record.trace.capability
                + (TextUtils.isEmpty(record.trace.artifactFile) ? "" : " artifact=" + record.trace.artifactFile)
                + " stored/original=" + record.trace.storedRawBytes + "/" + record.trace.originalReadBytes
                + " truncated=" + record.trace.truncated);
        if (!TextUtils.isEmpty(record.trace.error)) {
            appendLine(report, "    traceError=" + truncate(record.trace.error, 256));
        }
        if (!TextUtils.isEmpty(record.description)) {
            appendLine(report, "    description=" + truncate(record.description, 512));
        }
    }

    /**
     * Newest modification time first. Equal times fall back to descending name, so "b" sorts
     * before "a".
     */
    private static int compareFiles(File first, File second) {
        int result = Long.compare(second.lastModified(), first.lastModified());
        if (result == 0) {
            result = second.getName().compareTo(first.getName());
        }
        return result;
    }

    /**
     * No tie-breaker. Collections.sort is stable, so files with equal times keep their listing
     * order.
     */
    private static int compareByModified(File first, File second) {
        return Long.compare(second.lastModified(), first.lastModified());
    }

    /**
     * Newest crash first. Records lacking a timestamp carry 0 and sort after those with positive
     * times.
     */
    private static int compareCrashRecords(CrashRecord first, CrashRecord second) {
        return Long.compare(second.timestampMs, first.timestampMs);
    }

    /**
     * Treats the last element of the causes array as the root cause; it returns "" when there are
     * no causes or that entry is not an object.
     */
    private static String rootCauseClassName(JSONObject report) {
        JSONArray causes = report.optJSONArray("causes");
        if (causes == null || causes.length() == 0) {
            return "";
        }
        JSONObject root = causes.optJSONObject(causes.length() - 1);
        return root != null ? root.optString("exceptionClassName", "") : "";
    }

    /**
     * Counts only finished files, because listFilesWithPrefix skips .tmp names.
     */
    private static int countFiles(File directory, String prefix) {
        return listFilesWithPrefix(directory, prefix).size();
    }

    /**
     * Walks records in the given newest-first order and returns the first non-empty value, or "".
     */
    private static String firstNonEmptyString(List<JSONObject> records, String key) {
        for (JSONObject json : records) {
            String value = json.optString(key, "");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Stops at the first record that has the key at all. If that value is not an integer, optInt
     * yields the default rather than continuing to older records.
     */
    private static int firstIntValue(List<JSONObject> records, String key, int defaultValue) {
        for (JSONObject json : records) {
            if (json.has(key)) {
                return json.optInt(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Keeps records of the package whose user matches, or where either side is unknown. With user
     * 0 requested, records for user 0 and records without userId are kept, and user 10 is dropped;
     * a negative request keeps every user.
     */
    private static List<JSONObject> filterByPackage(List<JSONObject> records, String packageName,
                                                    int userId) {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (JSONObject json : records) {
            if (!packageName.equals(json.optString("packageName", ""))) {
                continue;
            }
            int recordUserId = json.optInt("userId", -1);
            if (userId < 0 || recordUserId < 0 || recordUserId == userId) {
                result.add(json);
            }
        }
        return result;
    }

    /**
     * Returns the first failure in list order, which is the newest for readRecords output.
     */
    private static JSONObject findFailure(List<JSONObject> records) {
        for (JSONObject json : records) {
            if (json.optBoolean("failure", false)) {
                return json;
            }
        }
        return null;
    }

    /**
     * Finds this process's pid among running processes. When the list is unavailable, the pid is
     * absent or any error occurs, it returns "pid:<pid>".
     */
    private static String currentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager != null
                    ? manager.getRunningAppProcesses() : null;
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return nullToEmpty(info.processName);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return "pid:" + android.os.Process.myPid();
    }

    /**
     * Keeps only ASCII letters, digits, '-' and '_', up to 96 characters, so the id is usable
     * inside a file name. For example, "ab/c.d" becomes "abcd", and an empty result becomes
     * "unknown".
     */
    private static String sanitizeId(String value) {
        if (TextUtils.isEmpty(value)) {
            return "unknown";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_') {
                builder.append(ch);
            }
            if (builder.length() >= 96) {
                break;
            }
        }
        return builder.length() > 0 ? builder.toString() : "unknown";
    }

    /**
     * Writes host identity, version, process, device, OS, ABI and uptime lines. A package lookup
     * failure is printed in place of the version rather than aborting the section.
     */
    private static void appendHostInfo(StringBuilder report, Context context) {
        appendKeyValue(report, "hostPackage", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appendKeyValue(report, "hostVersion", nullToEmpty(info.versionName)
                    + " (" + info.versionCode + ")");
        } catch (Throwable error) {
            appendKeyValue(report, "hostVersion", "inspect failed: " + describeThrowable(error));
        }
        appendKeyValue(report, "buildFlavor", "aosp");
        appendKeyValue(report, "debugBuild", String.valueOf(false));
        appendKeyValue(report, "hostProcess", currentProcessName(context));
        appendKeyValue(report, "device", Build.MANUFACTURER + " " + Build.MODEL
                + " / " + Build.DEVICE);
        appendKeyValue(report, "android", Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");
        appendKeyValue(report, "abis", Arrays.toString(Build.SUPPORTED_ABIS));
        appendKeyValue(report, "fingerprint", Build.FINGERPRINT);
        appendKeyValue(report, "uptimeMs", String.valueOf(SystemClock.uptimeMillis()));
    }

    /**
     * Non-positive times print as "unknown". A fresh formatter is made per call, so no formatter
     * instance is shared; it uses the device time zone with a numeric offset.
     */
    private static String formatTime(long timestampMs) {
        if (timestampMs <= 0) {
            return "unknown";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
                .format(new Date(timestampMs));
    }

    /**
     * Splits on LF or CRLF. String.split drops trailing empty strings, so a stack ending in a
     * newline adds no blank line.
     */
    private static void appendLines(StringBuilder report, String value, String indent) {
        String[] lines = value.split("\\r?\\n");
        for (String line : lines) {
            appendLine(report, indent + line);
        }
    }

    private static void appendKeyValue(StringBuilder report, String key, String value) {
        appendLine(report, key + "=" + nullToEmpty(value));
    }

    private static void appendSection(StringBuilder report, String title) {
        appendLine(report, "==== " + title + " ====");
    }

    /**
     * Once the report reaches the cap, further lines are dropped silently. The line that crosses
     * the cap is still appended whole, so the final length can exceed the cap until truncateReport
     * cuts it.
     */
    private static void appendLine(StringBuilder report, String value) {
        if (report.length() >= MAX_REPORT_CHARS) {
            return;
        }
        report.append(nullToEmpty(value)).append('\n');
    }

    private static String orUnknown(String value) {
        return TextUtils.isEmpty(value) ? "unknown" : value;
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Cuts by UTF-16 char count and maps null to "".
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Appends a notice after the cut so readers can tell the text is incomplete.
     */
    private static String truncateReport(String value) {
        if (value.length() <= MAX_REPORT_CHARS) {
            return value;
        }
        return value.substring(0, MAX_REPORT_CHARS)
                + "\n\n[报告达到本地显示上限，后续内容已截断]\n";
    }

    /**
     * Writes the given text to the app-specific external files directory, falling back to an
     * internal directory when external storage is unavailable. The file name uses the current
     * local time and the sequence number. It keeps the 8 newest exports and returns the new file,
     * or null on a null argument or a failed write.
     */
    public static File exportReport(Context context, String reportText) {
        if (context == null || reportText == null) {
            return null;
        }
        Context appContext = applicationContextOf(context);
        File directory = appContext.getExternalFilesDir("startup-diagnostics");
        if (directory == null) {
            directory = new File(appContext.getFilesDir(), "startup-diagnostic-exports");
        }
        String fileName = SHARE_PREFIX + new SimpleDateFormat(
                "yyyyMMdd-HHmmss", Locale.US).format(new Date())
                + "_" + SEQUENCE.incrementAndGet() + ".txt";
        if (!writeAtomically(directory, fileName,
                reportText.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        trimFiles(directory, SHARE_PREFIX, MAX_EXPORT_FILES);
        return new File(directory, fileName);
    }

    /**
     * Prefers the application context and falls back to the given one when none exists; null stays
     * null.
     */
    private static Context applicationContextOf(Context context) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        return appContext != null ? appContext : context;
    }

    private static String describeThrowable(Throwable error) {
        return error != null ? error.getClass().getName() + ": " + nullToEmpty(error.getMessage())
                : "unknown";
    }

    /**
     * Package-visible alias of nullToEmpty, used by LaunchEvent.
     */
    static String orEmpty(String value) {
        return nullToEmpty(value);
    }

    /**
     * Immutable result of buildReport. text and sharedText are never null. The incident fields are
     * derived once from the incident: the state is "UNAVAILABLE" without an incident, and the id,
     * time and count are empty or zero when it has no stored record.
     */
    public static final class DiagnosticReport {
        public final String text;
        public final String sharedText;
        final IncidentReportLoader.IncidentReport incident;
        public final String incidentState;
        public final String incidentId;
        public final long incidentTimestampMs;
        public final int incidentCount;
        DiagnosticReport(String text,
                String sharedText,
                IncidentReportLoader.IncidentReport incident) {
            this.text = text != null ? text : "";
            this.sharedText = sharedText != null ? sharedText : "";
            this.incident = incident;
            this.incidentState = incident != null ? incident.computeState() : "UNAVAILABLE";
            IncidentStore.StoredIncident stored = incident != null ? incident.stored : null;
            this.incidentId = stored != null ? stored.incidentId : "";
            this.incidentTimestampMs = stored != null ? stored.incidentTimeMs : 0L;
            // The count is taken from the stored incident's revision.
            this.incidentCount = stored != null ? stored.revision : 0;
        }
    }

    /**
     * One matched crash report with where it came from. The timestamp is cached at construction
     * for sorting and is 0 when the report lacks it.
     */
    private static final class CrashRecord {
        final JSONObject report;
        final String origin;
        final File file;
        final long timestampMs;

        CrashRecord(JSONObject report, String origin, File file) {
            this.report = report;
            this.origin = origin;
            this.file = file;
            this.timestampMs = report.optLong("timestampMs", 0L);
        }
    }

    /**
     * Mutable snapshot filled by buildPackageState. The defaults (-1, "", "[]", "not requested",
     * false) are what the report shows for any probe that failed or was not run.
     */
    private static final class PackageState {
        final String packageName;
        final int userId;
        boolean installed;
        int versionCode = -1;
        String versionName = "";
        int targetSdk = -1;
        String apkPath = "";
        String libPath = "";
        String installedUsers = "[]";
        boolean launchIntentAvailable;
        String launchIntent = "";
        boolean running;
        String gmsHealth = "not requested";
        final List<String> runningProcesses = new ArrayList<>();
        final List<String> inspectionErrors = new ArrayList<>();

        PackageState(String packageName, int userId) {
            this.packageName = packageName;
            this.userId = userId;
        }

        /**
         * Prints every field in a fixed order. Running processes and inspection errors each get a
         * sub-list, and the errors block is omitted when there are none.
         */
        void appendTo(StringBuilder report) {
            appendKeyValue(report, "package", packageName);
            appendKeyValue(report, "userId", String.valueOf(userId));
            appendKeyValue(report, "installedInHyper", String.valueOf(installed));
            appendKeyValue(report, "installedUsers", installedUsers);
            appendKeyValue(report, "version", versionName + " (" + versionCode + ")");
            appendKeyValue(report, "targetSdk", String.valueOf(targetSdk));
            appendKeyValue(report, "launchIntentAvailable", String.valueOf(launchIntentAvailable));
            appendKeyValue(report, "launchIntent", launchIntent);
            appendKeyValue(report, "isAppRunning", String.valueOf(running));
            appendKeyValue(report, "apkPath", apkPath);
            appendKeyValue(report, "libPath", libPath);
            if (runningProcesses.isEmpty()) {
                appendLine(report, "runningProcesses=<none>");
            } else {
                appendLine(report, "runningProcesses:");
                for (String process : runningProcesses) {
                    appendLine(report, "  " + process);
                }
            }
            if (!inspectionErrors.isEmpty()) {
                appendLine(report, "inspectionErrors:");
                for (String error : inspectionErrors) {
                    appendLine(report, "  " + error);
                }
            }
        }
    }

    /**
     * Launch event returned by findLaunchEvent; null package and stage are normalised to empty
     * strings.
     */
    static final class LaunchEvent {
        final String packageName;
        final int userId;
        final String stage;
        final long timestampMs;

        LaunchEvent(String packageName, int userId, String stage, long timestampMs) {
            this.packageName = orEmpty(packageName);
            this.userId = userId;
            this.stage = orEmpty(stage);
            this.timestampMs = timestampMs;
        }
    }
}
