/*
 * Persists job-monitoring events as small JSON files in a spool directory under the app's files
 * directory, one file per event. Each public record method builds the common fields with
 * newRecord, adds its own clipped fields, and hands the record to writeRecord. writeRecord
 * serializes it, prunes the spool to its age, count and size limits, writes a .tmp file and
 * renames it to .pending. Writes within a process are serialized on LOCK. Failures are logged or
 * swallowed, so callers get null instead of an exception.
 */
package com.multi.appspace.runtime.client.stub;

import android.content.Context;
import android.text.TextUtils;

import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class StubJobMonitorStore {
    public static final String MAGIC = "STUBJOB_MONITOR";
    public static final int SCHEMA_VERSION = 1;
    public static final String SPOOL_DIR_NAME = "stubjob_monitor_spool";
    public static final int MAX_RECORD_BYTES = 8192;
    /**
     * This is 72 hours. Pending files whose last-modified time is older than this are deleted on
     * the next prune.
     */
    public static final long PENDING_MAX_AGE_MS = 259200000;
    public static final String TYPE_JOB_BLOCKED = "job_blocked";
    public static final String TYPE_JOB_RESULT = "job_result";
    public static final String TYPE_JOB_START = "job_start";
    public static final String TYPE_SLOW_PROVIDER = "slow_provider";
    /**
     * A per-process sequence appended to record ids, so two records made in the same millisecond
     * by the same pid still differ.
     */
    private static final AtomicLong RECORD_COUNTER = new AtomicLong();
    private static final String LOG_TAG = "StubJobMonitorStore";
    /**
     * Guards pruning and writing across threads of this process only, since it is a plain
     * in-memory lock.
     */
    private static final Object LOCK = new Object();
    /**
     * Together with MAX_PENDING_BYTES (512 * 1024 = 524288 bytes), caps what pruneSpool leaves
     * before a new record is added.
     */
    private static final int MAX_PENDING_FILES = 192;
    private static final long MAX_PENDING_BYTES = 512 * 1024;
    private static final int MAX_STRING_LENGTH = 512;

    private StubJobMonitorStore() {
    }

    /**
     * Every record starts with these fields. timestampMs and recordId are later reused to build
     * the file name.
     */
    private static JSONObject newRecord(String type) throws Exception {
        JSONObject object = new JSONObject();
        object.put("magic", MAGIC);
        object.put("schemaVersion", SCHEMA_VERSION);
        object.put("recordId", newRecordId());
        object.put("type", type);
        object.put("timestampMs", System.currentTimeMillis());
        object.put("pid", android.os.Process.myPid());
        return object;
    }

    /**
     * Null and empty both become an empty string. Longer values are cut to the first 512 UTF-16
     * chars, so a 600-char name keeps chars 0 to 511.
     */
    private static String clipString(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.length() > MAX_STRING_LENGTH ? value.substring(0, MAX_STRING_LENGTH) : value;
    }

    /**
     * Produces ids of the form hex(time)-hex(pid)-hex(counter). The counter is 1 for the first
     * record of a process.
     */
    private static String newRecordId() {
        return Long.toHexString(System.currentTimeMillis()) + "-" + Integer.toHexString(android.os.Process.myPid()) + "-" + Long.toHexString(RECORD_COUNTER.incrementAndGet());
    }

    /**
     * writeBytes is the size of the record about to be written, so room is made for it before it
     * exists. Any failure here is only logged, and the write still goes ahead.
     */
    private static void pruneSpool(File spool, long writeBytes) {
        try {
            long now = System.currentTimeMillis();
            File[] files = spool.listFiles();
            if (files == null) {
                return;
            }
            List<File> pending = new ArrayList<>();
            long pendingBytes = 0;
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".tmp")) {
                    // Leftover temp files older than an hour are abandoned writes.
                    if (now - file.lastModified() > 3600_000) {
                        file.delete();
                    }
                    continue;
                }
                if (!name.endsWith(".pending")) {
                    continue;
                }
                if (now - file.lastModified() > PENDING_MAX_AGE_MS) {
                    file.delete();
                    continue;
                }
                pending.add(file);
                // A negative length is clamped to zero so it cannot lower the running total.
                pendingBytes += Math.max(0L, file.length());
            }

            // Drop the oldest pending records until both the count and size limits leave room for the new one.
            pending.sort(Comparator.comparingLong(File::lastModified));
            int index = 0;
            // Example: with 192 pending files the count test holds at index 0, so only the oldest
            // is removed and 191 remain before the new one is added. The byte test likewise keeps
            // removing the oldest files until pendingBytes + writeBytes is at most 524288.
            while (index < pending.size()
                    && (pending.size() - index >= MAX_PENDING_FILES
                    || pendingBytes + writeBytes > MAX_PENDING_BYTES)) {
                File file = pending.get(index);
                long length = Math.max(0L, file.length());
                // Bytes are subtracted only when the delete succeeds, but index still advances, so
                // an undeletable file is passed over and not retried.
                if (file.delete()) {
                    pendingBytes -= length;
                }
                index++;
            }
        } catch (Throwable error) {
            LogHelper.i(LOG_TAG, "prune failed directory=%s error=%s", spool, error.getClass().getName());
        }
    }

    /**
     * Like the other record methods, returns the .pending file on success and null on any failure,
     * without throwing.
     */
    public static File recordJobBlocked(Context context, String guestPackage, int clientJobId, String serviceName, String reason) {
        try {
            JSONObject object = newRecord(TYPE_JOB_BLOCKED);
            object.put("guestPackage", clipString(guestPackage));
            object.put("clientJobId", clientJobId);
            object.put("serviceName", clipString(serviceName));
            object.put("reason", clipString(reason));
            return writeRecord(context, object);
        } catch (Throwable error) {
            LogHelper.i(LOG_TAG, "recordJobBlocked failed error=%s", error.getClass().getName());
            return null;
        }
    }

    public static File recordJobResult(Context context, int virtualJobId, String guestPackage, int clientJobId, String serviceName, boolean started, long durationMs) {
        try {
            JSONObject object = newRecord(TYPE_JOB_RESULT);
            object.put("virtualJobId", virtualJobId);
            object.put("guestPackage", clipString(guestPackage));
            object.put("clientJobId", clientJobId);
            object.put("serviceName", clipString(serviceName));
            // The started flag and the duration are stored under the keys bound and bindMs.
            object.put("bound", started);
            object.put("bindMs", durationMs);
            return writeRecord(context, object);
        } catch (Throwable error) {
            LogHelper.i(LOG_TAG, "recordJobResult failed error=%s", error.getClass().getName());
            return null;
        }
    }

    public static File recordJobStart(Context context, int virtualJobId, String guestPackage, int clientJobId, String serviceName, int callbackSequence) {
        try {
            JSONObject object = newRecord(TYPE_JOB_START);
            object.put("virtualJobId", virtualJobId);
            object.put("guestPackage", clipString(guestPackage));
            object.put("clientJobId", clientJobId);
            object.put("serviceName", clipString(serviceName));
            // The callbackSequence argument is written under the key userId.
            object.put("userId", callbackSequence);
            return writeRecord(context, object);
        } catch (Throwable error) {
            LogHelper.i(LOG_TAG, "recordJobStart failed error=%s", error.getClass().getName());
            return null;
        }
    }

    public static File recordSlowProvider(Context context, String processName, String className, long durationMs) {
        try {
            JSONObject object = newRecord(TYPE_SLOW_PROVIDER);
            object.put("processName", clipString(processName));
            // className is stored under the key authority.
            object.put("authority", clipString(className));
            object.put("providerCallMs", durationMs);
            return writeRecord(context, object);
        } catch (Throwable error) {
            LogHelper.i(LOG_TAG, "recordSlowProvider failed error=%s", error.getClass().getName());
            return null;
        }
    }

    private static File writeRecord(Context context, JSONObject object) {
        if (context == null) {
            return null;
        }
        // Falls back to the given context when getApplicationContext returns null.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        synchronized (LOCK) {
            File spool = new File(context.getFilesDir(), SPOOL_DIR_NAME);
            byte[] data;
            try {
                data = object.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Throwable ignored) {
                return null;
            }
            // A record that serializes to more than 8192 bytes is dropped, not truncated.
            if (data.length <= 0 || data.length > MAX_RECORD_BYTES) {
                return null;
            }
            if (!spool.exists() && !spool.mkdirs()) {
                return null;
            }
            if (!spool.isDirectory()) {
                return null;
            }

            // Pruning runs before the write, so the new record's size counts toward the 512 KiB
            // limit.
            pruneSpool(spool, data.length);

            // The .tmp and .pending files share this base name, so the rename only changes the
            // suffix. The record id keeps names distinct within a process.
            String baseName = object.optLong("timestampMs") + "_"
                    + android.os.Process.myPid() + "_" + object.optString("recordId");
            File temp = new File(spool, baseName + ".tmp");
            File pending = new File(spool, baseName + ".pending");
            FileOutputStream output = null;
            // Write to a temp file first and rename, so readers only ever see complete records.
            try {
                output = new FileOutputStream(temp);
                output.write(data);
                output.flush();
                // The sync forces the bytes to storage before the rename exposes the record as
                // .pending.
                output.getFD().sync();
                output.close();
                // Clearing output after the explicit close stops the finally block from closing
                // the stream a second time.
                output = null;
                // A failed rename returns null, and the finally block then removes the temp file.
                if (!temp.renameTo(pending)) {
                    return null;
                }
                return pending;
            } catch (Throwable error) {
                LogHelper.i(LOG_TAG, "write failed directory=%s error=%s",
                        spool, error.getClass().getName());
                return null;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Throwable ignored) {
                } finally {
                    // After a successful rename the temp file no longer exists, so this only
                    // removes leftovers of a failed write or rename.
                    if (temp.exists()) {
                        temp.delete();
                    }
                }
            }
        }
    }
}
