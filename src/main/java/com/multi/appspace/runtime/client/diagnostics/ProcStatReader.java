package com.multi.appspace.runtime.client.diagnostics;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Bounded reader for the process's own {@code /proc/self/stat}.
 *
 * <p>The stream is read fully into memory and closed in {@code finally}.
 * Any failure returns {@code -1}.
 */
public final class ProcStatReader {

    /**
     * See {@code proc(5)}: field #22 is the process' start time. The
     * {@code comm} field may contain spaces, so the parser only looks at
     * the tail after the last {@code ')'} character, which starts at
     * field #3.
     */
    private static final int START_TIME_FIELD_INDEX = 19;

    /** Upper bound on bytes read from {@code /proc/self/stat}. */
    private static final int MAX_STAT_BYTES = 4096;

    /**
     * Static helpers only; no instances.
     */
    private ProcStatReader() {
    }

    /** Process start time from {@code /proc/self/stat} together with the capture time. */
    public static final class ProcStatSnapshot {
        /**
         * -1 when the start time could not be read or parsed.
         */
        public final long startTimeTicks;
        public final long elapsedRealtimeNanos;
        ProcStatSnapshot(long startTimeTicks, long elapsedRealtimeNanos) {
            this.startTimeTicks = startTimeTicks;
            this.elapsedRealtimeNanos = elapsedRealtimeNanos;
        }
    }

    public static ProcStatSnapshot captureSnapshot() {
        // The start time is read first and the clock afterwards, so the recorded nanos are never
        // earlier than the read.
        return new ProcStatSnapshot(readStartTime(),
                SystemClock.elapsedRealtimeNanos());
    }

    /** Parses the start-time field from a stat line; -1 when it is missing or not positive. */
    static long parseStartTime(String stat) {
        if (stat == null || stat.length() == 0) return -1L;
        int closeParen = stat.lastIndexOf(')');
        // At least two characters must follow the last ')', the separating space plus one field
        // character; otherwise there is nothing to parse.
        if (closeParen < 0 || closeParen + 2 >= stat.length()) {
            return -1L;
        }
        // After the ")" there is a space, then field #3 (state). We
        // split the tail and pick out field #22.
        String tail = stat.substring(closeParen + 1).trim();
        String[] fields = tail.split("\\s+");
        // Index 19 in the tail is field #22, because the tail begins at field #3 (22 - 3 = 19).
        if (fields.length <= START_TIME_FIELD_INDEX) return -1L;
        try {
            long v = Long.parseLong(fields[START_TIME_FIELD_INDEX]);
            // Zero and negative values are reported as -1, the same as a missing field.
            return v > 0 ? v : -1L;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static long readStartTime() {
        File statFile = new File("/proc/self/stat");
        try {
            // Files under /proc usually report a length of 0, so this check only rejects a
            // declared size over 4096. The real bound is enforced while reading.
            long declared = statFile.length();
            if (declared > MAX_STAT_BYTES) {
                return -1L;
            }
            FileInputStream fis = new FileInputStream(statFile);
            try {
                // One-pass read into memory; the stream is closed in finally.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        declared > 0 ? (int) declared : 256);
                byte[] buf = new byte[512];
                int total = 0;
                int n;
                while ((n = fis.read(buf)) != -1) {
                    total += n;
                    // The ceiling is checked per chunk, so at most 4096 bytes plus one 512-byte
                    // chunk are ever read.
                    if (total > MAX_STAT_BYTES) {
                        return -1L; // exceeded ceiling
                    }
                    baos.write(buf, 0, n);
                }
                String line = new String(baos.toByteArray(), StandardCharsets.US_ASCII);
                return parseStartTime(line);
            } finally {
                fis.close();
            }
        } catch (Throwable t) {
            // Any failure, including a missing file or the close in finally throwing, returns -1.
            return -1L;
        }
    }

}
