/*
 * Keeps a bounded history of diagnostic snapshots as JSON files in diagnostics_v2/usage_context
 * under a given directory. store serializes one snapshot and writes it through a temporary file
 * and a move; enforceRetention then deletes files by age, count and total size and reports what is
 * left. File names embed the capture time and a process-wide counter, both zero-padded to 20
 * digits, so sorting by name puts the oldest record first. store is synchronized on each instance,
 * and all instances share the counter.
 */
package com.multi.appspace.app.product;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

final class UsageContextStore {
  static final String USAGE_CONTEXT_DIR_NAME = "usage_context";
  static final String FILE_PREFIX = "usage_";
  static final int DEFAULT_MAX_FILES = 8;
  static final long DEFAULT_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
  static final long DEFAULT_MAX_TOTAL_BYTES = 2L * 1024L * 1024L;
  static final int DEFAULT_MAX_RECORD_BYTES = 256 * 1024;

  /**
   * Shared by all instances, so two snapshots with the same capture time still get different names
   * within this process.
   */
  private static final AtomicLong SEQUENCE_COUNTER = new AtomicLong();

  private final File directory;
  private final int maxFiles;
  private final long maxAgeMs;
  private final long maxTotalBytes;
  private final int maxRecordBytes;
  private final boolean synchronousDurability;

  UsageContextStore(File observedSpace) {
    this(
        observedSpace,
        DEFAULT_MAX_FILES,
        DEFAULT_MAX_AGE_MS,
        DEFAULT_MAX_TOTAL_BYTES,
        DEFAULT_MAX_RECORD_BYTES,
        true);
  }

  /**
   * Each limit is raised to at least 1; for example, maxFiles 0 keeps one file instead of deleting
   * all of them.
   */
  UsageContextStore(
      File observedSpace,
      int maxFiles,
      long maxAgeMs,
      long maxTotalBytes,
      int maxRecordBytes,
      boolean synchronousDurability) {
    File diagnosticsRoot = new File(observedSpace, "diagnostics_v2");
    this.directory = new File(diagnosticsRoot, USAGE_CONTEXT_DIR_NAME);
    this.maxFiles = Math.max(1, maxFiles);
    this.maxAgeMs = Math.max(1L, maxAgeMs);
    this.maxTotalBytes = Math.max(1L, maxTotalBytes);
    this.maxRecordBytes = Math.max(1, maxRecordBytes);
    this.synchronousDurability = synchronousDurability;
  }

  File getDirectory() {
    return directory;
  }

  /**
   * Failures come back as state codes; the method does not throw. Retention may delete the new
   * file itself, for example when its capture time sorts it before others, and that is reported as
   * PRUNED_BY_RETENTION.
   */
  synchronized WriteResult store(DiagnosticSnapshot snapshot) {
    if (snapshot == null) {
      return WriteResult.failure("INVALID_SNAPSHOT");
    }
    byte[] encoded;
    try {
      String json = snapshot.toJson().toString();
      encoded = json.getBytes(StandardCharsets.UTF_8);
    } catch (Throwable oomOrError) {
      return WriteResult.failure("SERIALIZE_FAILED");
    }
    // An empty encoding, or one above the limit (256 KiB by default), is refused before the
    // directory is touched.
    if (encoded.length <= 0 || encoded.length > maxRecordBytes) {
      return WriteResult.failure("RECORD_TOO_LARGE");
    }
    if (!ensureDirectory(directory)) {
      return WriteResult.failure("DIRECTORY_UNAVAILABLE");
    }
    // For capturedAtMs 42 and counter 3 this gives
    // usage_00000000000000000042_00000000000000000003.json; a negative capture time is written as
    // zero.
    String fileName = FILE_PREFIX
        + formatSequence(snapshot.capturedAtMs)
        + "_"
        + formatSequence(SEQUENCE_COUNTER.incrementAndGet())
        + ".json";
    File target = new File(directory, fileName);
    if (!writeAtomically(target, encoded)) {
      return WriteResult.failure("WRITE_FAILED");
    }
    RetentionResult retention = enforceRetention(snapshot.capturedAtMs);
    boolean stored = target.isFile();
    String state = !stored
        ? "PRUNED_BY_RETENTION"
        : retention.withinLimits
            ? "STORED"
            : "STORED_RETENTION_DEGRADED";
    return new WriteResult(stored, state, retention.count, retention.bytes);
  }

  /**
   * Writes to a .tmp file and syncs it only when synchronousDurability is set. It then tries an
   * atomic replacing move and falls back to a plain replacing move. It succeeds only if the target
   * exists afterwards with exactly the encoded length.
   */
  private boolean writeAtomically(File target, byte[] encoded) {
    File temp = new File(directory, target.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temp)) {
      output.write(encoded);
      output.flush();
      if (synchronousDurability) {
        output.getFD().sync();
      }
    } catch (Throwable oomOrFailure) {
      deleteQuietly(temp);
      return false;
    }
    try {
      Files.move(
          temp.toPath(),
          target.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (Throwable atomicMoveUnavailable) {
      try {
        Files.move(
            temp.toPath(),
            target.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      } catch (Throwable publishFailure) {
        deleteQuietly(temp);
        return false;
      }
    }
    // After a successful move the temp path is normally gone already; this just cleans up if it
    // still exists.
    deleteQuietly(temp);
    return target.isFile() && target.length() == encoded.length;
  }

  /**
   * Deletes leftover .tmp files first, then records older than maxAgeMs, then the oldest names
   * until at most maxFiles remain, then the oldest again until the total fits maxTotalBytes. A
   * file whose name timestamp cannot be parsed is never removed by age. The directory is listed
   * again at the end so the result shows deletions that failed.
   */
  private RetentionResult enforceRetention(long currentTimeMs) {
    pruneTempFiles();
    List<File> records = listRecords();
    // Clamped at zero, so a capture time smaller than maxAgeMs makes nothing expire.
    long expiredBeforeMs = Math.max(0L, currentTimeMs - maxAgeMs);
    for (File record : new ArrayList<>(records)) {
      long timestamp = parseTimestamp(record.getName());
      if (timestamp > 0L && timestamp < expiredBeforeMs && record.delete()) {
        records.remove(record);
      }
    }
    while (records.size() > maxFiles) {
      File oldest = records.remove(0);
      oldest.delete();
    }
    long totalBytes = totalBytes(records);
    // A file that cannot be deleted is still taken off the list so the loop ends, and its size
    // stays in the total.
    while (totalBytes > maxTotalBytes && !records.isEmpty()) {
      File oldest = records.remove(0);
      long size = oldest.length();
      if (oldest.delete()) {
        totalBytes = Math.max(0L, totalBytes - size);
      }
    }
    records = listRecords();
    totalBytes = totalBytes(records);
    return new RetentionResult(
        records.size(),
        totalBytes,
        records.size() <= maxFiles && totalBytes <= maxTotalBytes);
  }

  private void pruneTempFiles() {
    File[] temporary = directory.listFiles(file -> isTempFile(file));
    if (temporary == null) {
      return;
    }
    for (File file : temporary) {
      file.delete();
    }
  }

  private List<File> listRecords() {
    File[] files = directory.listFiles(file -> isUsageRecord(file));
    if (files == null || files.length == 0) {
      return new ArrayList<>();
    }
    List<File> records = new ArrayList<>(Arrays.asList(files));
    records.sort(Comparator.comparing(File::getName));
    return records;
  }

  private static boolean ensureDirectory(File directory) {
    return directory != null && (directory.isDirectory() || directory.mkdirs());
  }

  private static boolean isTempFile(File file) {
    return file.isFile() && file.getName().endsWith(".tmp");
  }

  private static boolean isUsageRecord(File file) {
    return file.isFile()
        && file.getName().startsWith(FILE_PREFIX)
        && file.getName().endsWith(".json");
  }

  /**
   * Pads to 20 digits, enough for any non-negative long, so name order matches numeric order;
   * negative values become zero.
   */
  private static String formatSequence(long value) {
    return String.format(Locale.US, "%020d", Math.max(0L, value));
  }

  /**
   * Parses the digits between the prefix and the next underscore. Zero means unknown, and it is
   * also returned when that part is empty or not a number.
   */
  private static long parseTimestamp(String fileName) {
    if (fileName == null || !fileName.startsWith(FILE_PREFIX)) {
      return 0L;
    }
    int end = fileName.indexOf('_', FILE_PREFIX.length());
    if (end <= FILE_PREFIX.length()) {
      return 0L;
    }
    try {
      return Long.parseLong(
          fileName.substring(FILE_PREFIX.length(), end));
    } catch (NumberFormatException invalidTimestamp) {
      return 0L;
    }
  }

  private static long totalBytes(List<File> files) {
    long bytes = 0L;
    for (File file : files) {
      bytes += Math.max(0L, file.length());
    }
    return bytes;
  }

  private static void deleteQuietly(File file) {
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Carries the outcome code together with the file count and byte total left after retention;
   * failures report zero for both.
   */
  static final class WriteResult {
    final boolean written;
    final String state;
    final int retainedCount;
    final long retainedBytes;

    WriteResult(boolean written, String state, int retainedCount, long retainedBytes) {
      this.written = written;
      this.state = state;
      this.retainedCount = retainedCount;
      this.retainedBytes = retainedBytes;
    }

    static WriteResult failure(String state) {
      return new WriteResult(false, state, 0, 0L);
    }

    static WriteResult notAttempted() {
      return new WriteResult(false, "NOT_ATTEMPTED", 0, 0L);
    }
  }

  private static final class RetentionResult {
    final int count;
    final long bytes;
    final boolean withinLimits;

    RetentionResult(int count, long bytes, boolean withinLimits) {
      this.count = count;
      this.bytes = bytes;
      this.withinLimits = withinLimits;
    }
  }
}
