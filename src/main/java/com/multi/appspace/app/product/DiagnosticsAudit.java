package com.multi.appspace.app.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AtomicFile;

import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomalyStore;
import com.multi.appspace.runtime.os.RuntimeRootHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host-local audit trail of the runtime-anomaly reporter: archives each anomaly before it is sent,
 * remembers the last drain pass, and turns the archive, the spools and the framework identity
 * snapshots into text for the startup diagnostic report.
 */
final class DiagnosticsAudit {
    private static final String ARCHIVE_DIR = "runtime_anomaly_archive";
    private static final String PREFS_NAME = "runtime_anomaly_audit";
    private static final String KEY_DRAIN_AT = "last_drain_at_ms";
    private static final String KEY_DRAIN_TRIGGER = "last_drain_trigger";
    private static final String KEY_DRAIN_SUMMARY = "last_drain_summary";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final int MAX_ARCHIVED_REPORTS = 128;
    private static final int MAX_ANOMALY_BYTES = 65536;
    private static final int MAX_IDENTITY_BYTES = 512 * 1024;
    private static final int MAX_LISTED_GAPS = 20;

    private DiagnosticsAudit() {
    }

    /**
     * Writes {report, archivedAtMs, sourceFile} to noBackupFilesDir/runtime_anomaly_archive, one
     * file per anomaly id, so archiving the same anomaly again replaces its file. Returns false
     * when the file could not be written; the oldest files beyond 128 are removed.
     */
    static boolean archiveReport(Context context, JSONObject anomaly, File source) {
        FileOutputStream output = null;
        AtomicFile file = null;
        try {
            File directory = archiveDirOf(context);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }
            JSONObject record = new JSONObject();
            record.put("report", anomaly);
            record.put("archivedAtMs", System.currentTimeMillis());
            record.put("sourceFile", source != null ? source.getName() : "");
            String name = anomaly.optString("anomalyId", "").replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.isEmpty()) {
                return false;
            }
            file = new AtomicFile(new File(directory, name + ".json"));
            output = file.startWrite();
            output.write(record.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
            file.finishWrite(output);
            output = null;
            trimArchive(directory);
            return true;
        } catch (Throwable error) {
            return false;
        } finally {
            if (output != null) {
                file.failWrite(output);
            }
        }
    }

    /** Remembers the trigger, summary and time of the last drain pass for getReporterStatus. */
    static void recordDrainStatus(Context context, String trigger, String summary) {
        prefsOf(context).edit()
                .putLong(KEY_DRAIN_AT, System.currentTimeMillis())
                .putString(KEY_DRAIN_TRIGGER, trigger != null ? trigger : "")
                .putString(KEY_DRAIN_SUMMARY, summary != null ? summary : "")
                .apply();
    }

    /**
     * The reporter's state in a few lines: the anomaly store of this process, the pending spool
     * files (written), the archived reports (accepted for sending) and the last drain pass.
     */
    static String getReporterStatus(Context context) {
        StringBuilder text = new StringBuilder();
        text.append("store: ").append(RuntimeAnomalyStore.describeState()).append('\n');
        text.append("spools: ").append(RuntimeAnomalyStore.pendingSummary(context)).append('\n');
        text.append("archived=").append(listFiles(archiveDirOf(context), "", ".json").size())
                .append(" archiveDirectory=").append(archiveDirOf(context).getAbsolutePath())
                .append('\n');
        SharedPreferences prefs = prefsOf(context);
        long drainAt = prefs.getLong(KEY_DRAIN_AT, 0L);
        if (drainAt <= 0L) {
            text.append("lastDrain=<none>");
        } else {
            text.append("lastDrain=").append(formatTime(drainAt))
                    .append(" trigger=").append(prefs.getString(KEY_DRAIN_TRIGGER, ""))
                    .append('\n')
                    .append("lastDrainSummary=").append(prefs.getString(KEY_DRAIN_SUMMARY, ""));
        }
        return text.toString();
    }

    /**
     * Summarises the framework identity snapshots in the anomaly spools, newest first. When a
     * package is given only that guest's snapshots are listed; the snapshots carry no virtual user
     * id, so userId is only shown in the heading.
     */
    static String buildIdentityBoundaryReport(Context context, String packageName, int userId) {
        List<File> files = new ArrayList<>();
        for (File directory : RuntimeAnomalyStore.listSpoolDirs(context)) {
            files.addAll(listFiles(directory, RuntimeAnomalyStore.IDENTITY_FILE_PREFIX,
                    RuntimeAnomalyStore.JSON_SUFFIX));
        }
        files.sort(Comparator.comparingLong(File::lastModified).reversed());
        StringBuilder text = new StringBuilder();
        text.append("filter package=").append(TextUtils.isEmpty(packageName) ? "<all>" : packageName)
                .append(" userId=").append(userId).append(" snapshots=").append(files.size());
        int listed = 0;
        for (File file : files) {
            JSONObject snapshot = readJson(file, MAX_IDENTITY_BYTES);
            if (snapshot == null) {
                text.append("\n[unreadable] ").append(file.getName());
                continue;
            }
            if (!TextUtils.isEmpty(packageName)
                    && !packageName.equals(snapshot.optString("guestPackage", ""))) {
                continue;
            }
            listed++;
            text.append("\n[").append(listed).append("] ")
                    .append(formatTime(snapshot.optLong("generatedAtMs", 0L)))
                    .append(" role=").append(snapshot.optString("processRole", ""))
                    .append(" guest=").append(snapshot.optString("guestPackage", ""))
                    .append(" process=").append(snapshot.optString("guestProcess", ""))
                    .append(" vuid=").append(snapshot.optInt("vuid", -1));
            text.append("\n    methods=").append(snapshot.optInt("totalMethodEntries", 0))
                    .append(" gaps=").append(snapshot.optInt("gapEntries", 0))
                    .append(" droppedMethods=").append(snapshot.optInt("droppedMethods", 0))
                    .append(" droppedGaps=").append(snapshot.optInt("droppedGaps", 0))
                    .append(" reportLimited=").append(snapshot.optBoolean("reportLimited", false));
            JSONArray gaps = snapshot.optJSONArray("gaps");
            int gapCount = gaps != null ? Math.min(gaps.length(), MAX_LISTED_GAPS) : 0;
            for (int i = 0; i < gapCount; i++) {
                JSONObject gap = gaps.optJSONObject(i);
                if (gap == null) {
                    continue;
                }
                text.append("\n    gap ").append(gap.optString("service", ""))
                        .append('.').append(gap.optString("method", ""))
                        .append(" reason=").append(gap.optString("reason", ""))
                        .append(" disposition=").append(gap.optString("disposition", ""))
                        .append(" signals=").append(gap.optString("signals", ""));
            }
        }
        if (listed == 0) {
            text.append("\n没有匹配的身份边界快照。");
        }
        return text.toString();
    }

    /**
     * The events of the newest GMS flow (the gms.* anomalies sharing a flowId), oldest first,
     * read from the host archive and from the guest GMS spools not yet drained.
     */
    static String getLoginTimeline(Context context) {
        List<JSONObject> records = new ArrayList<>();
        List<String> origins = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        for (File file : listFiles(archiveDirOf(context), "", ".json")) {
            JSONObject record = readJson(file, MAX_ANOMALY_BYTES * 2);
            JSONObject report = record != null ? record.optJSONObject("report") : null;
            addGmsFlowRecord(report, "archive", records, origins, seenIds);
        }
        for (File userDir : listFiles(RuntimeRootHolder.getUserDataRoot(), "", "")) {
            File spool = new File(new File(new File(userDir, GMS_PACKAGE), "files"),
                    RuntimeAnomalyStore.GUEST_PRIMARY_SPOOL_DIR);
            for (File file : listFiles(spool, "", ".pending")) {
                addGmsFlowRecord(readJson(file, MAX_ANOMALY_BYTES),
                        "pending(user " + userDir.getName() + ")", records, origins, seenIds);
            }
        }
        JSONObject latest = null;
        for (JSONObject record : records) {
            if (latest == null
                    || record.optLong("timestampMs", 0L) > latest.optLong("timestampMs", 0L)) {
                latest = record;
            }
        }
        if (latest == null) {
            return "没有 GMS 登录时间线记录。";
        }
        String flowId = latest.optString("flowId", "");
        List<Integer> flow = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            if (flowId.equals(records.get(i).optString("flowId", ""))) {
                flow.add(i);
            }
        }
        flow.sort(Comparator.comparingLong(i -> records.get(i).optLong("timestampMs", 0L)));
        StringBuilder text = new StringBuilder();
        text.append("flowId=").append(flowId).append(" events=").append(flow.size());
        for (int index : flow) {
            JSONObject record = records.get(index);
            JSONObject details = record.optJSONObject("context");
            if (details == null) {
                details = new JSONObject();
            }
            text.append('\n').append(formatTime(record.optLong("timestampMs", 0L)))
                    .append(' ').append(record.optString("anomalyCode", ""))
                    .append(' ').append(record.optString("severity", ""))
                    .append(" stage=").append(details.optString("stage", ""))
                    .append(" operation=").append(details.optString("operation", ""))
                    .append(" result=").append(details.optString("result", ""))
                    .append(" route=").append(details.optString("route", ""))
                    .append(" host=").append(details.optString("failingHost", ""))
                    .append(" errorCode=").append(details.optString("errorCode", ""))
                    .append(" http=").append(details.optString("httpStatus", ""))
                    .append(" durationMs=").append(details.optString("durationMs", ""))
                    .append(" source=").append(origins.get(index));
        }
        return text.toString();
    }

    private static void addGmsFlowRecord(JSONObject record, String origin,
                                         List<JSONObject> records, List<String> origins,
                                         Set<String> seenIds) {
        if (record == null || !record.optString("anomalyCode", "").startsWith("gms.")
                || record.optString("flowId", "").isEmpty()) {
            return;
        }
        String anomalyId = record.optString("anomalyId", "");
        if (!anomalyId.isEmpty() && !seenIds.add(anomalyId)) {
            return;
        }
        records.add(record);
        origins.add(origin);
    }

    private static void trimArchive(File directory) {
        List<File> files = listFiles(directory, "", ".json");
        files.sort(Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.size() - MAX_ARCHIVED_REPORTS; i++) {
            files.get(i).delete();
        }
    }

    private static File archiveDirOf(Context context) {
        return new File(applicationContextOf(context).getNoBackupFilesDir(), ARCHIVE_DIR);
    }

    private static SharedPreferences prefsOf(Context context) {
        return applicationContextOf(context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static Context applicationContextOf(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }

    /**
     * Files directly in the directory with the given prefix and suffix, or its subdirectories when
     * the suffix is empty; empty when the directory cannot be listed.
     */
    private static List<File> listFiles(File directory, String prefix, String suffix) {
        File[] files = directory != null ? directory.listFiles() : null;
        List<File> result = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(prefix) && name.endsWith(suffix)
                        && (suffix.isEmpty() ? file.isDirectory() : file.isFile())) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /** Null when the file is empty, larger than maxBytes, unreadable or not a JSON object. */
    private static JSONObject readJson(File file, int maxBytes) {
        long length = file.length();
        if (length <= 0L || length > maxBytes) {
            return null;
        }
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) length];
            int total = 0;
            while (total < bytes.length) {
                int read = input.read(bytes, total, bytes.length - total);
                if (read < 0) {
                    break;
                }
                total += read;
            }
            return new JSONObject(new String(Arrays.copyOf(bytes, total), StandardCharsets.UTF_8));
        } catch (Throwable error) {
            return null;
        }
    }

    private static String formatTime(long timestampMs) {
        if (timestampMs <= 0L) {
            return "<unknown>";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timestampMs));
    }
}
