/*
 * Keeps a file-based queue of exit records under root/exit_inbox. write stages record.json and an
 * optional attachment.raw in writing, evicts the oldest ready entries until the new entry fits the
 * count, byte and age budgets, and then moves the entry into ready in one atomic step. drain first
 * retries entries left in importing, then moves ready entries into importing one at a time,
 * validates each envelope and attachment checksum, and passes it to ProcessExitLedger.storeRecord.
 * Finished entries are moved into removing and deleted. Since removing is purged at the start of
 * drain and write, a delete that was interrupted is completed by a later call.
 */
package com.multi.appspace.app.product;

import android.app.ApplicationExitInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONObject;

final class ExitInbox {
    /**
     * Applies to record.json both when write produces it and when importRecord reads it back, so
     * an envelope that is accepted on write can always be imported.
     */
    static final int MAX_RECORD_BYTES = 64 * 1024;
    private final File writingDir;
    private final File readyDir;
    private final File importingDir;
    private final File removingDir;
    private final InboxFiles files;
    private final int maxCount;
    private final long maxBytes;
    private final long maxAttachmentBytes;
    private final long maxAgeMs;
    /**
     * Running total of entries removed by evictToFit over the life of this instance. It is never
     * reset and is only read through getEvicted.
     */
    private int evicted;

    ExitInbox(File root) {
        // Defaults are 256 entries, 2 MiB of record.json in total, 16 MiB of attachments in total,
        // and a maximum age of 30 days.
        this(root, 256, 2L * 1024 * 1024, 16L * 1024 * 1024, 30L * 24 * 60 * 60 * 1000);
    }

    ExitInbox(File root, int maxCount, long maxBytes, long maxAttachmentBytes, long maxAgeMs) {
        this(root, maxCount, maxBytes, maxAttachmentBytes, maxAgeMs, new InboxFiles());
    }

    /**
     * All moves, deletes, listings and syncs go through files. Existence and length checks call
     * File directly.
     */
    ExitInbox(File root, int maxCount, long maxBytes, long maxAttachmentBytes,
              long maxAgeMs, InboxFiles files) {
        this.files = files;
        File parent = new File(root, "exit_inbox");
        File staging = new File(parent, "writing");
        File ready = new File(parent, "ready");
        this.writingDir = staging;
        this.readyDir = ready;
        this.importingDir = new File(parent, "importing");
        this.removingDir = new File(parent, "removing");
        this.maxCount = maxCount;
        this.maxBytes = maxBytes;
        this.maxAttachmentBytes = maxAttachmentBytes;
        this.maxAgeMs = maxAgeMs;
    }

    /**
     * A failed delete is tolerated only when the item no longer exists afterwards, for example
     * because another call already removed it. Otherwise the error propagates and ends the drain
     * or write.
     */
    private void purgeRemoving() throws IOException {
        for (File item : files.listSorted(removingDir)) {
            try {
                files.delete(item);
            } catch (IOException e) {
                if (item.exists()) throw e;
            }
        }
    }

    private void ensureDirs() throws IOException {
        for (File dir : new File[]{writingDir, readyDir, importingDir, removingDir}) {
            // mkdirs returns false when the directory appeared in the meantime, so isDirectory is
            // checked again before this counts as a failure.
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("inbox_directory_failed");
            }
        }
    }

    /**
     * One entry can count more than once. An invalid attachment adds to failed, and the record is
     * then still stored and adds to delivered.
     */
    static final class DrainStats {
        int delivered;
        int failed;
        int expired;
    }

    /**
     * Returns true when the entry is finished (stored, dropped as malformed, or dropped as
     * expired) and the drain can continue. Returns false when the store rejects it. The directory
     * then stays in importing and is retried first on the next drain.
     */
    private boolean importRecord(
        File directory, ProcessExitLedger store, long now, DrainStats stats) throws Exception {
        JSONObject envelope;
        ExitInfoRecord record;
        ProcessExitLedger.ArtifactPayload attachment = null;
        try {
            envelope = new JSONObject(new String(readLimited(new File(
                    directory,
                    "record.json"), MAX_RECORD_BYTES), StandardCharsets.UTF_8));
            if (envelope.getInt("schemaVersion") != 1) throw new IOException("inbox_schema");
            record = ExitInfoRecord.fromJson(envelope.getJSONObject("record"));
            // write names each entry with the fingerprint plus "-", so a record.json found under
            // another entry's name is rejected.
            if (!directory.getName().startsWith(record.exitFingerprint + "-")) {
                throw new IOException("inbox_identity");
            }
        } catch (Exception malformed) {
            stats.failed++;
            moveToRemoving(directory);
            return true;
        }
        // Age comes from the record's own timestampMs, not from file times. With the 30-day
        // default, a record stamped 31 days before now is dropped without being stored.
        if (record.timestampMs < now - maxAgeMs) {
            moveToRemoving(directory);
            stats.expired++;
            return true;
        }
        JSONObject metadata = envelope.optJSONObject("attachment");
        // A bad attachment does not drop the record. Instead the record is stored with a failed
        // trace artifact and no payload. The length and sha256 recorded by write must both match,
        // and only native-crash and ANR records may carry an attachment.
        if (metadata != null) {
            try {
                byte[] bytes = readLimited(new File(
                        directory,
                        "attachment.raw"), 4 * 1024 * 1024);
                String digest = ExitReader.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                if (bytes.length == 0
                        || bytes.length != metadata.getInt("bytes")
                        || !digest.equals(metadata.getString("sha256"))) {
                    throw new IOException("inbox_checksum");
                }
                boolean nativeCrash = record.reason == ApplicationExitInfo.REASON_CRASH_NATIVE;
                boolean anr = record.reason == ApplicationExitInfo.REASON_ANR;
                if (!nativeCrash && !anr) throw new IOException("inbox_attachment_reason");
                // The payload is rebuilt with complete set to false, which is the only value write
                // accepts. The extension and format follow the exit reason, and the last flag is
                // set for ANRs.
                attachment = new ProcessExitLedger.ArtifactPayload(
                        bytes,
                        bytes.length,
                        false,
                        digest,
                        metadata.getLong("capturedAtMs"),
                        nativeCrash ? ".tombstone.pb" : ".trace.gz",
                        nativeCrash ? "protobuf" : "gzip",
                        anr);
            } catch (Exception attachmentError) {
                stats.failed++;
                record = record.withTrace(ExitInfoRecord.TraceArtifact.failed(
                        record.trace.capability,
                        now,
                        "inbox_attachment_invalid"));
            }
        }
        ProcessExitLedger.WriteResult result = store.storeRecord(record, attachment);
        // When an attachment was supplied, the result must also be reusable. If it is not, the
        // drain stops, and later entries wait behind this one.
        if (!result.success || attachment != null && !result.reusable) {
            stats.failed++;
            return false;
        }
        moveToRemoving(directory);
        stats.delivered++;
        return true;
    }

    /**
     * Symlinks, non-regular files and files whose reported length is too large are rejected up
     * front. The limit is checked again while reading in case the file grows after that check.
     */
    static byte[] readLimited(File file, int maximumBytes) throws IOException {
        if (Files.isSymbolicLink(file.toPath())
                || !file.isFile()
                || file.length() > maximumBytes) {
            throw new IOException("invalid_inbox_file");
        }
        try (InputStream input = Files.newInputStream(file.toPath()); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int value;
            while ((value = input.read(buffer)) != -1) {
                // Comparing against the remaining room rather than against output.size() + value
                // avoids overflow. A read of zero bytes is treated as an error so the loop cannot
                // spin.
                if (value == 0 || value > maximumBytes - output.size()) {
                    throw new IOException("inbox_read_limit");
                }
                output.write(buffer, 0, value);
            }
            return output.toByteArray();
        }
    }

    /**
     * The move into removing takes the entry out of ready or importing in one step. If the delete
     * afterwards fails, purgeRemoving clears the entry on a later call.
     */
    private void moveToRemoving(File directory) throws IOException {
        File removing = new File(removingDir, directory.getName());
        files.moveAtomic(directory, removing);
        files.delete(removing);
    }

    /**
     * Never throws. Any unexpected exception ends the pass and adds one to failed, and entries not
     * yet reached stay where they are.
     */
    DrainStats drain(ProcessExitLedger store, long now) {
        DrainStats stats = new DrainStats();
        try {
            ensureDirs();
            purgeRemoving();
            for (File directory : files.listSorted(importingDir)) {
                if (!importRecord(directory, store, now, stats)) return stats;
            }
            for (File candidate : files.listSorted(readyDir)) {
                // The entry is moved into importing before it is imported. If the import is cut
                // short, the importing loop finds the entry on the next drain.
                File staging = new File(importingDir, candidate.getName());
                try {
                    files.moveAtomic(candidate, staging);
                } catch (IOException moveError) {
                    // If neither path exists, the entry was taken away between listing and moving,
                    // so it is skipped. Any other move failure stops the pass.
                    if (candidate.exists() || staging.exists()) {
                        stats.failed++;
                        return stats;
                    }
                    continue;
                }
                if (!importRecord(staging, store, now, stats)) return stats;
            }
        } catch (Exception ignored) {
            stats.failed++;
        }
        return stats;
    }

    int countReady() throws IOException {
        return files.listSorted(readyDir).length;
    }

    int getEvicted() {
        return evicted;
    }

    /**
     * Either returns true or throws. The finally block deletes the staged directory whenever it
     * did not reach ready. Stale directories in writing, left by earlier writes that did not
     * finish, are cleared first.
     */
    boolean write(ExitInfoRecord record, ProcessExitLedger.ArtifactPayload attachment, long now) throws Exception {
        ensureDirs();
        purgeRemoving();
        for (File stale : files.listSorted(writingDir)) files.delete(stale);
        // The random UUID gives records with the same fingerprint distinct entries. The
        // fingerprint prefix is what importRecord checks to confirm identity.
        String name = record.exitFingerprint + "-" + UUID.randomUUID();
        File staging = new File(writingDir, name);
        if (!staging.mkdir()) throw new IOException("inbox_staging_failed");
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("schemaVersion", 1);
            envelope.put("source", "X_GUEST_DEATH");
            envelope.put("publishedAtMs", now);
            envelope.put("record", record.toJson());
            if (attachment != null) {
                // An attachment flagged complete, or larger than ExitReader.MAX_ATTACHMENT_BYTES,
                // fails the whole write.
                if (attachment.complete || attachment.payload.length > ExitReader.MAX_ATTACHMENT_BYTES) {
                    throw new IOException("incomplete_or_oversized_attachment");
                }
                files.writeSynced(new File(staging, "attachment.raw"), attachment.payload);
                JSONObject meta = new JSONObject();
                meta.put("bytes", attachment.payload.length);
                meta.put("sha256", attachment.sha256);
                meta.put("capturedAtMs", attachment.timestampMs);
                envelope.put("attachment", meta);
            }
            byte[] json = envelope.toString().getBytes(StandardCharsets.UTF_8);
            if (json.length > MAX_RECORD_BYTES) throw new IOException("inbox_json_too_large");
            files.writeSynced(new File(staging, "record.json"), json);
            // The files and the directory are synced before eviction and the move, so an entry
            // only appears in ready with its full contents.
            files.fsyncDir(staging);
            // Eviction reserves room for this one entry and its byte sizes. If it throws
            // inbox_budget_exceeded, the finally block removes the staged entry and nothing is
            // published.
            evictToFit(now, 1, json.length, attachment == null ? 0 : attachment.payload.length);
            files.moveAtomic(staging, new File(readyDir, name));
            return true;
        } finally {
            if (staging.exists()) files.delete(staging);
        }
    }

    /**
     * Clears only writing and removing. Ready and importing entries are kept for drain.
     */
    void recoverStaging() throws IOException {
        ensureDirs();
        for (File stale : files.listSorted(writingDir)) files.delete(stale);
        purgeRemoving();
    }

    /**
     * On every pass the loop lists ready again and removes the first (oldest) entry, until three
     * conditions hold: the entry count plus recordsDelta is within maxCount, both byte totals
     * including the deltas are within their budgets, and the oldest entry is not past maxAgeMs.
     * For example, with 256 ready entries, maxCount 256 and a delta of 1, the count is 257, which
     * is more than 256, so one entry is removed and the call returns 1.
     */
    int evictToFit(
        long now,
        int recordsDelta,
        long recordBytesDelta,
        long attachmentBytesDelta) throws IOException {
        // A delta that exceeds a budget on its own could never fit, so the call fails at once
        // instead of emptying the inbox.
        if (recordsDelta > maxCount || recordBytesDelta > maxBytes || attachmentBytesDelta > maxAttachmentBytes) {
            throw new IOException("inbox_budget_exceeded");
        }
        int removed = 0;
        while (true) {
            File[] records = files.listSorted(readyDir);
            long recordBytes = recordBytesDelta;
            long attachmentBytes = attachmentBytesDelta;
            for (File record : records) {
                recordBytes += new File(record, "record.json").length();
                attachmentBytes += new File(record, "attachment.raw").length();
            }
            boolean tooMany = records.length + recordsDelta > maxCount;
            boolean tooLarge = recordBytes > maxBytes || attachmentBytes > maxAttachmentBytes;
            // Age uses the directory's lastModified. Only the oldest entry is checked, and the
            // loop repeats for the next one.
            boolean tooOld = records.length > 0 && records[0].lastModified() < now - maxAgeMs;
            if (!tooMany && !tooLarge && !tooOld) return removed;
            if (records.length == 0) throw new IOException("inbox_budget_exceeded");
            try {
                moveToRemoving(records[0]);
                removed++;
                evicted++;
            } catch (IOException removeError) {
                // If the oldest entry vanished meanwhile, the error is ignored. removing is purged
                // and the loop lists ready again.
                if (records[0].exists()) throw removeError;
                purgeRemoving();
            }
        }
    }

    static class InboxFiles {
        void delete(File file) throws IOException {
            // Only real directories are recursed into. A symlink is deleted as a link, so deletion
            // does not reach outside the inbox through it.
            if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory()) {
                for (File child : listSorted(file)) delete(child);
            }
            try {
                Files.deleteIfExists(file.toPath());
            } catch (NoSuchFileException ignored) {
            }
        }

        /**
         * A null result from listFiles means the directory is missing, which returns an empty
         * array, or cannot be listed, which throws. Sorting by modification time with name as the
         * tie-breaker gives oldest-first order for eviction and draining.
         */
        File[] listSorted(File directory) throws IOException {
            File[] files = directory.listFiles();
            if (files == null) {
                if (Files.notExists(directory.toPath())) return new File[0];
                throw new IOException("inbox_list_failed");
            }
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
            return files;
        }

        void moveAtomic(File source, File target) throws IOException {
            if (Files.isSymbolicLink(source.toPath())) {
                throw new IOException("inbox_symlink");
            }
            // ATOMIC_MOVE throws instead of falling back to a copy. Both parent directories are
            // then synced so the rename survives a crash.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            fsyncDir(source.getParentFile());
            fsyncDir(target.getParentFile());
        }

        void fsyncDir(File directory) throws IOException {
            try (FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
                channel.force(true);
            }
        }

        void writeSynced(File file, byte[] bytes) throws IOException {
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(bytes);
                stream.getFD().sync();
            }
        }
    }
}
