/*
 * Reads the trace attached to an ApplicationExitInfo into a size-limited, SHA-256-hashed
 * ArtifactPayload, and describes the host build. readTrace hands the exit's getTraceInputStream to
 * readStream. readStream reports a null stream as missing-or-overwritten and any exception as a
 * failed artifact named after the exception class. readAttachment does the bounded read and the
 * hashing. toHex formats digests here and in ExitInbox's checksum check.
 */
package com.multi.appspace.app.product;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

final class ExitReader {

    /**
     * ExitInbox.write rejects attachments above this size, and importRecord reads back at most the
     * same 4 MiB.
     */
    static final int MAX_ATTACHMENT_BYTES = 4 * 1024 * 1024;

    static boolean matchesUid(ExitInfoRecord record, int uid) {
        return record != null && record.realUid == uid;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so 0xAB becomes "ab". Masking
     * with 0xff keeps negative bytes from sign-extending.
     */
    static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(Character.forDigit((b & 0xff) >>> 4, 16));
            builder.append(Character.forDigit(b & 0x0f, 16));
        }
        return builder.toString();
    }

    /**
     * Falls back to an empty PackageInfo so toAppInfo receives default fields instead of null.
     */
    static PackageInfo currentPackageInfo() {
        PackageInfo info = SpaceRuntime.get().getHostPackageInfo();
        return info != null ? info : new PackageInfo();
    }

    static ExitInfoRecord.HostBuildInfo toAppInfo(PackageInfo packageInfo) {
        return new ExitInfoRecord.HostBuildInfo(
                packageInfo.versionName,
                packageInfo.getLongVersionCode(),
                packageInfo.lastUpdateTime,
                Build.VERSION.SDK_INT,
                Build.MANUFACTURER,
                Build.MODEL);
    }

    private static ReadResult unattachedResult(ExitInfoRecord record, long now) {
        return new ReadResult(
                ExitInfoRecord.TraceArtifact.missingOrOverwritten(record.trace.capability, now),
                null);
    }

    interface StreamOpener {
        InputStream open() throws IOException;
    }

    static final class ReadResult {
        final ExitInfoRecord.TraceArtifact reason;
        final ProcessExitLedger.ArtifactPayload attachment;

        ReadResult(ExitInfoRecord.TraceArtifact reason, ProcessExitLedger.ArtifactPayload attachment) {
            this.reason = reason;
            this.attachment = attachment;
        }
    }

    static List<ApplicationExitInfo> historicalExitReasons(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            throw new IllegalStateException("activity_manager_unavailable");
        }
        // A null package, a pid of 0 and a maximum of 0 ask for every recorded exit of the calling
        // package.
        List<ApplicationExitInfo> values = activityManager
                .getHistoricalProcessExitReasons(null, 0, 0);
        return values != null ? values : Collections.emptyList();
    }

    static ReadResult readTrace(
            ApplicationExitInfo exit,
            ExitInfoRecord record,
            long now,
            int limit) {
        return readStream(exit::getTraceInputStream, record, now, limit);
    }

    static ReadResult readStream(
            StreamOpener opener,
            ExitInfoRecord record,
            long now,
            int limit) {
        try (InputStream stream = opener.open()) {
            if (stream == null) return unattachedResult(record, now);
            return readAttachment(stream, record, now, limit);
        } catch (Exception error) {
            return new ReadResult(
                    ExitInfoRecord.TraceArtifact.failed(
                            record.trace.capability,
                            now,
                            error.getClass().getSimpleName()),
                    null);
        }
    }

    /**
     * Only native-crash and ANR records are read; any other reason gets notApplicable without
     * touching the stream. Bytes are copied and hashed in chunks of at most 16 KiB. For example,
     * with limit 10 and total 10, one more byte is requested. If it arrives, 1 > 0 and the result
     * is TRACE_TOO_LARGE with no payload. An empty stream is reported as missing-or-overwritten.
     */
    static ReadResult readAttachment(
            InputStream stream,
            ExitInfoRecord record,
            long now,
            int limit) throws Exception {
        if (limit < 1) throw new IllegalArgumentException("invalid_attachment_limit");
        final boolean nativeCrash = record.reason == ApplicationExitInfo.REASON_CRASH_NATIVE;
        final boolean anr = record.reason == ApplicationExitInfo.REASON_ANR;
        if (!nativeCrash && !anr) {
            return new ReadResult(
                    ExitInfoRecord.TraceArtifact.notApplicable(),
                    null);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 16 * 1024));
        byte[] buffer = new byte[Math.min(limit, 16 * 1024)];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        int total = 0;
        int read;
        // Asks for one byte past the limit so an oversized stream is detected.
        while ((read = stream.read(buffer, 0, Math.min(
                buffer.length,
                limit - total + 1))) != -1) {
            // A zero-byte read would repeat forever, so it is treated as an error. readStream
            // turns that error into a failed artifact.
            if (read == 0) throw new IOException("zero_length_read");
            if (read > limit - total) {
                return new ReadResult(new ExitInfoRecord.TraceArtifact(
                        record.trace.capability,
                        "TRACE_TOO_LARGE",
                        "",
                        "",
                        0,
                        0,
                        0,
                        false,
                        "",
                        now,
                        "attachment_limit_exceeded"), null);
            }
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            total += read;
        }
        if (total == 0) return unattachedResult(record, now);
        // On success the record's existing trace artifact is returned unchanged alongside the
        // payload. The format follows the reason, and the last flag is set for ANRs.
        return new ReadResult(record.trace, new ProcessExitLedger.ArtifactPayload(
                output.toByteArray(),
                total,
                false,
                toHex(digest.digest()),
                now,
                nativeCrash ? ".tombstone.pb" : ".trace.gz",
                nativeCrash ? "protobuf" : "gzip",
                !nativeCrash));
    }
}
