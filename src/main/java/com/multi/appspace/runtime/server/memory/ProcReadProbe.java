/*
 * Collects a one-off report on which /proc and cgroup files can be read, both for the calling
 * process and for one other target process, and stores it as JSON in app-private storage.
 * writeExperimentReport checks the process name and target pid, then calls readProcFile for each
 * path. readProcFile reads at most MAX_READ_BYTES and hands the text to parseProcContent, which
 * keeps a few values chosen by a parser name. Each read is recorded as its own success or failure
 * object, so one unreadable file does not stop the rest, and the finished report replaces
 * latest.json through AtomicFile.
 */
package com.multi.appspace.runtime.server.memory;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class ProcReadProbe {
    private static final String TAG = "ProcReadProbe";
    /**
     * A file of exactly 32768 bytes is accepted, but one more byte makes readProcFile record a
     * failure rather than truncated content.
     */
    static final int MAX_READ_BYTES = 32768;
    /**
     * Keys kept by the "fields" parser for status, smaps_rollup and meminfo; lines with any other
     * key are dropped, so only these names can appear in a report.
     */
    private static final Set<String> ALLOWED_STATUS_FIELDS = new HashSet<>(Arrays.asList(
            "Name", "State", "Threads", "TracerPid", "CapPrm", "CapEff", "NoNewPrivs",
            "VmRSS", "RssAnon", "RssFile", "RssShmem", "VmSwap",
            "Rss", "Pss", "Pss_Anon", "Pss_File", "Pss_Shmem", "Swap", "SwapPss",
            "Private_Clean", "Private_Dirty", "Shared_Clean", "Shared_Dirty",
            "MemTotal", "MemFree", "MemAvailable", "SwapTotal", "SwapFree"));

    private ProcReadProbe() {
    }

    /**
     * Builds and writes the report. Every exception, including JSON and file errors, is caught and
     * logged as a warning, so the caller never sees a failure. targetExpectedStartTicks and
     * targetProcessInstanceId are copied into the report unchanged, and nothing here compares them
     * with what is read.
     */
    static void writeExperimentReport(Context context,
                                      int targetPid,
                                      String targetProcessInstanceId,
                                      long targetExpectedStartTicks) {
        try {
            final String processName = Application.getProcessName();
            // Runs only in the process named after the package plus ":x", and only for a positive
            // pid other than its own; pid 0 or Process.myPid() returns without writing anything.
            if (!(context.getPackageName() + ":x").equals(processName)
                    || targetPid <= 0
                    || targetPid == Process.myPid()) {
                return;
            }
            final long startedElapsedMs = SystemClock.elapsedRealtime();
            final JSONObject report = new JSONObject();
            report.put("schemaVersion", 1);
            report.put("recordType", "proc_read_access_experiment");
            report.put("writerPid", Process.myPid());
            report.put("writerTid", Process.myTid());
            report.put("writerProcessName", processName);
            report.put("writerThreadName", Thread.currentThread().getName());
            report.put("readerUidMatchesHostAppInfo",
                    Process.myUid() == context.getApplicationInfo().uid);
            report.put("debuggable", (context.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            report.put("targetPid", targetPid);
            report.put("targetProcessInstanceId", targetProcessInstanceId);
            report.put("targetExpectedStartTicks", targetExpectedStartTicks);
            report.put("targetVerifiedReplyImmediatelyBeforeProbe", true);
            report.put("wallTimeMs", System.currentTimeMillis());

            final JSONObject reads = new JSONObject();
            reads.put("self_status", readProcFile("/proc/self/status", "fields"));
            reads.put("self_selinux", readProcFile("/proc/self/attr/current", "selinux"));
            reads.put("self_stat", readProcFile("/proc/self/stat", "stat"));
            reads.put("self_statm", readProcFile("/proc/self/statm", "statm"));
            reads.put("self_smaps_rollup", readProcFile("/proc/self/smaps_rollup", "fields"));
            reads.put("system_meminfo", readProcFile("/proc/meminfo", "fields"));
            final String targetProc = "/proc/" + targetPid + "/";
            // stat is read here and again after the cgroup reads, so the report carries two state
            // and startTicks samples that bracket every other target read.
            reads.put("target_stat_before", readProcFile(targetProc + "stat", "stat"));
            reads.put("target_status", readProcFile(targetProc + "status", "fields"));
            reads.put("target_statm", readProcFile(targetProc + "statm", "statm"));
            reads.put("target_smaps_rollup", readProcFile(targetProc + "smaps_rollup", "fields"));
            // The cgroup directory is built under this process's own uid, so it can only match a
            // target running with the same uid; a missing directory shows up as a failed read with
            // its errno.
            final String exactCgroup = "/sys/fs/cgroup/uid_" + Process.myUid()
                    + "/pid_" + targetPid + "/";
            reads.put("candidate_target_cgroup_events", readProcFile(exactCgroup + "cgroup.events", "cgroup"));
            reads.put("candidate_target_cgroup_freeze", readProcFile(exactCgroup + "cgroup.freeze", "freeze"));
            reads.put("target_stat_after", readProcFile(targetProc + "stat", "stat"));
            report.put("reads", reads);
            report.put("durationMs", SystemClock.elapsedRealtime() - startedElapsedMs);

            final File directory = new File(context.getFilesDir(), "proc_read_probe");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("probe directory unavailable");
            }
            final AtomicFile atomicFile = new AtomicFile(new File(directory, "latest.json"));
            FileOutputStream output = null;
            // On any write error, failWrite discards the temporary file and the error is rethrown
            // to the outer handler, so latest.json keeps its previous content.
            try {
                output = atomicFile.startWrite();
                output.write(report.toString().getBytes(StandardCharsets.UTF_8));
                atomicFile.finishWrite(output);
            } catch (Throwable t) {
                atomicFile.failWrite(output);
                throw t;
            }
        } catch (Throwable t) {
            Log.w(TAG, "one-shot proc access experiment failed", t);
        }
    }

    /**
     * Returns an object that always has success and durationMs. On success it adds bytesRead and
     * the parsed values; on an errno failure it adds the numeric errno and its symbolic name; on
     * any other failure it adds only the exception's simple class name. Parse errors are recorded
     * here rather than thrown.
     */
    private static JSONObject readProcFile(String path, String parserName) throws Exception {
        final JSONObject item = new JSONObject();
        final long startedElapsedMs = SystemClock.elapsedRealtime();
        FileDescriptor file = null;
        try {
            file = Os.open(path, OsConstants.O_RDONLY | OsConstants.O_CLOEXEC, 0);
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            final byte[] chunk = new byte[2048];
            int read;
            while ((read = Os.read(file, chunk, 0, chunk.length)) > 0) {
                // The limit is checked before appending. With 32000 bytes held and a 2048-byte
                // chunk, the sum 34048 exceeds 32768, so the read fails with "probe_read_limit"
                // and nothing partial is reported.
                if (content.size() + read > MAX_READ_BYTES) {
                    throw new IOException("probe_read_limit");
                }
                content.write(chunk, 0, read);
            }
            item.put("bytesRead", content.size());
            item.put("values", parseProcContent(parserName,
                    new String(content.toByteArray(), StandardCharsets.UTF_8)));
            item.put("success", true);
        } catch (ErrnoException e) {
            item.put("success", false);
            item.put("errorType", "ErrnoException");
            item.put("errno", e.errno);
            item.put("errnoName", OsConstants.errnoName(e.errno));
        } catch (Exception e) {
            item.put("success", false);
            item.put("errorType", e.getClass().getSimpleName());
        } finally {
            // The descriptor is closed on every path, and a close error is ignored so it cannot
            // replace the result already built.
            if (file != null) {
                try {
                    Os.close(file);
                } catch (ErrnoException ignored) {
                }
            }
        }
        item.put("durationMs", SystemClock.elapsedRealtime() - startedElapsedMs);
        return item;
    }

    /**
     * Unknown parser names and malformed text throw an IOException, and bad numbers throw a
     * NumberFormatException; readProcFile turns either into a failure entry.
     */
    static JSONObject parseProcContent(String parserName, String content) throws Exception {
        final JSONObject values = new JSONObject();
        if ("stat".equals(parserName)) {
            // The command name sits in parentheses and may itself contain spaces or ')', so
            // splitting starts after the last ')'. Index i of the remaining tokens is stat field
            // i+3: fields[0] is the state, fields[19] is field 22 (start time in clock ticks) and
            // fields[21] is field 24 (resident pages), so at least 22 tokens are required.
            final int commandEnd = content.lastIndexOf(')');
            if (commandEnd < 0) {
                throw new IOException("invalid_stat");
            }
            final String[] fields = content.substring(commandEnd + 1).trim().split("\\s+");
            if (fields.length < 22) {
                throw new IOException("short_stat");
            }
            values.put("state", fields[0]);
            values.put("startTicks", Long.parseLong(fields[19]));
            values.put("rssPages", Long.parseLong(fields[21]));
            return values;
        }
        if ("statm".equals(parserName)) {
            final String[] fields = content.trim().split("\\s+");
            if (fields.length < 3) {
                throw new IOException("short_statm");
            }
            values.put("sizePages", Long.parseLong(fields[0]));
            values.put("residentPages", Long.parseLong(fields[1]));
            values.put("sharedPages", Long.parseLong(fields[2]));
            return values;
        }
        if ("cgroup".equals(parserName)) {
            // Only lines of exactly two tokens whose key is frozen or populated are kept, each as
            // an integer, so an empty file gives an empty object rather than an error.
            for (String line : content.split("\n")) {
                final String[] fields = line.trim().split("\\s+");
                if (fields.length == 2 && ("frozen".equals(fields[0])
                        || "populated".equals(fields[0]))) {
                    values.put(fields[0], Integer.parseInt(fields[1]));
                }
            }
            return values;
        }
        if ("freeze".equals(parserName)) {
            final String value = content.trim();
            if (!"0".equals(value) && !"1".equals(value)) {
                throw new IOException("invalid_freeze");
            }
            values.put("requestedFreeze", Integer.parseInt(value));
            return values;
        }
        if ("selinux".equals(parserName)) {
            // A trailing NUL byte is removed before splitting on ':'. The third piece is reported,
            // so "a:b:c:d" gives "c", and fewer than three pieces is an error.
            final String[] fields = content.replace("\0", "").trim().split(":");
            if (fields.length < 3) {
                throw new IOException("invalid_selinux_context");
            }
            values.put("domain", fields[2]);
            return values;
        }
        if ("fields".equals(parserName)) {
            // Each line splits at its first ':', and lines with no colon or a colon at position 0
            // are skipped. The value is trimmed but stays a string with its unit, so "VmRSS:
            // 1234 kB" stores "1234 kB".
            for (String line : content.split("\n")) {
                final int separator = line.indexOf(':');
                if (separator <= 0) {
                    continue;
                }
                final String key = line.substring(0, separator);
                if (ALLOWED_STATUS_FIELDS.contains(key)) {
                    values.put(key, line.substring(separator + 1).trim());
                }
            }
            return values;
        }
        throw new IOException("unknown_projection");
    }
}
