/*
 * Looks for the system's exit record of a dead process and, for a native crash, saves its
 * tombstone trace to app storage. probe retries on a fixed backoff and writes one JSON file per
 * attempt into a directory named after the launch token; it stops once a trace is captured.
 * captureTrace streams the trace under a size cap while computing a SHA-256 digest. Writes go
 * through AtomicFile, so a failed write leaves no partial file.
 */
package com.multi.appspace.runtime.server.am;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class TombstoneProbe {

    private static final String TAG = "VAGuestTombstoneProbe";

    private static final String PROPERTY = "debug.hyper.guest_tombstone_probe";

    private static final int MAX_ATTEMPTS = 6;

    /**
     * Attempt n first waits ATTEMPT_DELAY_MS[n], so the sixth attempt starts about 15.25 s after
     * the first, and this array must hold at least MAX_ATTEMPTS entries.
     */
    private static final int[] ATTEMPT_DELAY_MS = {0, 250, 1000, 2000, 4000, 8000};

    private static final int MAX_TRACE_BYTES = 8 * 1024 * 1024;

    private static final AtomicBoolean IN_PROGRESS = new AtomicBoolean();

    private TombstoneProbe() {
    }

    static void onProcessDeath(String processName, int pid, String reason, long deathAt) {
    }

    /**
     * The reason string becomes the launch token that names the output directory.
     */
    private static void probeDeferred(final int pid, String reason, long deathAt) {
        probe(pid, reason, deathAt);
    }

    private static void probe(int pid, String launchToken, long deathAt) {
        File directory = null;
        try {
            Context context = SpaceRuntime.get().getContext();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            directory = new File(context.getFilesDir(), "diagnostics_test/guest_tombstone_probe/" + launchToken);
            // mkdirs returns false when the directory already exists, so only a path that is still
            // not a directory counts as an error.
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("cannot_create_test_directory");
            }

            for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
                // The sleep runs on the calling thread, and an interrupt ends the whole probe
                // through the outer catch.
                if (ATTEMPT_DELAY_MS[attempt] != 0) {
                    Thread.sleep(ATTEMPT_DELAY_MS[attempt]);
                }

                JSONObject record = new JSONObject();
                record.put("observerPid", Process.myPid());
                record.put("observerUid", Process.myUid());
                record.put("observerProcess", SpaceRuntime.get().getProcessName());
                record.put("targetPid", pid);
                record.put("launchToken", launchToken);
                record.put("deathCallbackAtMs", deathAt);
                record.put("attempt", attempt + 1);
                record.put("queriedAtMs", System.currentTimeMillis());
                record.put("elapsedRealtimeMs", SystemClock.elapsedRealtime());

                String state = "NO_MATCHING_NATIVE_EXIT";
                try {
                    // A null package means the caller's own package, and a maximum of 0 asks for
                    // all matching records.
                    List<ApplicationExitInfo> records = manager.getHistoricalProcessExitReasons(null, pid, 0);
                    record.put("returnedRecords", records.size());
                    for (ApplicationExitInfo info : records) {
                        // Only records for this pid, under this process's own uid, and timestamped
                        // from 60 s before to 30 s after the death callback count. For deathAt
                        // 100000, that window is 40000 to 130000.
                        if (info.getPid() != pid || info.getRealUid() != Process.myUid()
                                || info.getTimestamp() < deathAt - 60000L
                                || info.getTimestamp() > deathAt + 30000L) {
                            continue;
                        }
                        // A matching exit that is not a native crash only fills in these fields
                        // and the search continues, so a later match overwrites them and the state
                        // stays NO_MATCHING_NATIVE_EXIT.
                        record.put("exitReason", info.getReason());
                        record.put("exitStatus", info.getStatus());
                        record.put("exitTimestamp", info.getTimestamp());
                        record.put("exitProcess", info.getProcessName());
                        record.put("exitRealUid", info.getRealUid());
                        record.put("exitDescription", info.getDescription());
                        if (info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                            try (InputStream trace = info.getTraceInputStream()) {
                                if (trace == null) {
                                    state = "NATIVE_EXIT_TRACE_UNAVAILABLE";
                                } else {
                                    captureTrace(trace, new File(directory, "tombstone.pb"), record);
                                    state = "CAPTURED";
                                }
                            }
                            // The first native crash ends the search whether or not a trace was
                            // available.
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A failed query or capture still writes this attempt's file and lets the next
                    // attempt run.
                    record.put("error", e.toString());
                    state = "FAILED";
                }

                record.put("state", state);
                writeJson(new File(directory, "attempt-" + (attempt + 1) + ".json"), record);
                // optLong gives 0 when no trace was captured.
                Log.i(TAG, "phase=" + state + " observerPid=" + Process.myPid()
                        + " targetPid=" + pid + " launch=" + launchToken
                        + " attempt=" + (attempt + 1)
                        + " bytes=" + record.optLong("bytes") + " path=" + directory);
                // Only a captured trace stops the retries, so an unavailable trace is tried again.
                if ("CAPTURED".equals(state)) {
                    return;
                }
            }
        } catch (Throwable error) {
            // Reached when the directory cannot be made, the sleep is interrupted, or writing an
            // attempt file fails; any remaining attempts are skipped.
            Log.w(TAG, "phase=FAILED observerPid=" + Process.myPid()
                    + " targetPid=" + pid + " launch=" + launchToken, error);
        }
    }

    private static void captureTrace(InputStream input, File target, JSONObject record)
            throws Exception {
        AtomicFile file = new AtomicFile(target);
        FileOutputStream output = file.startWrite();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // A zero-byte read would make the loop repeat without progress, so it is treated
                // as an error.
                if (read == 0) {
                    throw new IOException("zero_length_read");
                }
                // Comparing against the remaining room, rather than computing total + read, avoids
                // int overflow. With total 8388000 and read 16384, only 608 bytes remain, so it
                // throws.
                if (read > MAX_TRACE_BYTES - total) {
                    throw new IOException("trace_exceeds_8_MiB");
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                total += read;
            }
            if (total == 0) {
                throw new IOException("empty_trace");
            }
            record.put("bytes", total);
            StringBuilder hex = new StringBuilder();
            for (byte item : digest.digest()) {
                hex.append(Character.forDigit((item & 0xff) >>> 4, 16));
                hex.append(Character.forDigit(item & 0x0f, 16));
            }
            record.put("sha256", hex.toString());
            record.put("artifact", target.getName());
            // finishWrite comes after the record fields are set. Any failure before it discards
            // the partial trace through failWrite, and the rethrown error marks the attempt
            // FAILED.
            file.finishWrite(output);
        } catch (Exception e) {
            file.failWrite(output);
            throw e;
        }
    }

    private static void writeJson(File target, JSONObject record) throws Exception {
        AtomicFile file = new AtomicFile(target);
        FileOutputStream output = file.startWrite();
        try {
            output.write(record.toString(2).getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception e) {
            file.failWrite(output);
            throw e;
        }
    }
}
