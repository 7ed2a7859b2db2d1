/*
 * Builds one diagnostic ZIP per call from an incident report: each evidence section becomes a
 * capped JSON, CSV or JSON Lines entry, and selected on-disk trace or crash files are copied in.
 * Package names pass through a PackageNameRedactor, and standard mode also removes a fixed set of
 * keys. A manifest listing every entry name goes first and a SHA-256 checksum file goes last. The
 * archive is written to a .tmp file, reopened and checked against those names, sizes and hashes,
 * then moved onto the final name. After a successful export, old archives and leftover temp files
 * are pruned. A static lock serializes whole exports across all instances.
 */
package com.multi.appspace.app.product;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
Exports the selected incident revision as a ZIP archive with a manifest and SHA-256 checksums.
Standard mode strips sensitive keys; the archive is verified against its checksums and size limits
before it replaces the final file.
*/
final class DiagnosticExporter {
    /**
     * Subdirectory of filesDir/diagnostics_v2 that holds finished archives and their .tmp files.
     */
    static final String EXPORTS_DIR_NAME = "exports";
    static final String ZIP_PREFIX = "magicnte-diagnostic-";
    /**
     * Archives whose lastModified is older than now minus these seven days are deleted by
     * pruneOldExports.
     */
    static final long RETENTION_MS = TimeUnit.DAYS.toMillis(7);
    /**
     * Most archives kept after age pruning; the oldest beyond this count are deleted.
     */
    static final int MAX_SESSIONS_KEPT = 4;
    /**
     * 12 MiB cap on the compressed archive, checked on the temp file and again after the move.
     */
    static final long MAX_ZIP_BYTES = 12L * 1024 * 1024;

    /**
     * 16 MiB cap on the summed uncompressed entry sizes, enforced before writing and again by
     * verifyZip.
     */
    private static final long MAX_UNCOMPRESSED_BYTES = 16L * 1024 * 1024;
    /**
     * Per-file cap for artifacts copied from disk; larger files are skipped, not truncated.
     */
    private static final long MAX_SINGLE_ARTIFACT_BYTES = 4L * 1024 * 1024;
    /**
     * Shared 8 MiB budget across all copied artifact files, exit traces first, then native crash
     * records.
     */
    private static final long MAX_ARTIFACTS_TOTAL_BYTES = 8L * 1024 * 1024;
    /**
     * Byte cap for report.txt, applied by truncateUtf8 before the entry is created.
     */
    private static final int MAX_REPORT_BYTES = 512 * 1024;
    /**
     * Default cap for each generated JSON, CSV or JSON Lines entry.
     */
    private static final int MAX_JSON_BYTES = 2 * 1024 * 1024;
    private static final int MAX_ENTRY_BYTES = 2 * 1024 * 1024;
    /**
     * Static, so exports from every DiagnosticExporter in the process run one at a time, including
     * pruning.
     */
    private static final Object LOCK = new Object();

    private final File filesDir;
    private final File exportDir;
    private final String packageName;
    /**
     * When true, writeZip syncs the file descriptor before the stream closes, so the bytes are on
     * storage before the rename.
     */
    private final boolean durableWrites;

    /**
     * Uses the application context when getApplicationContext returns non-null and the given
     * context otherwise; durable writes are always on for this constructor.
     */
    DiagnosticExporter(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.filesDir = appContext.getFilesDir();
        this.exportDir = new File(
                new File(filesDir, "diagnostics_v2"), EXPORTS_DIR_NAME);
        this.packageName = appContext.getPackageName();
        this.durableWrites = true;
    }

    /**
     * Lets the caller supply the files directory and turn off the fsync; a null package name
     * becomes an empty string.
     */
    DiagnosticExporter(File filesDir, String packageName, boolean durableWrites) {
        this.filesDir = filesDir;
        this.exportDir = new File(new File(filesDir, "diagnostics_v2"), EXPORTS_DIR_NAME);
        this.packageName = packageName != null ? packageName : "";
        this.durableWrites = durableWrites;
    }

    /**
     * Immutable outcome of one export; on failure only the reason is meaningful and the other
     * fields are null, empty or zero.
     */
    static final class ExportResult {
        final boolean success;
        final String reason;
        final File zipFile;
        final String privacyMode;
        final String incidentId;
        final int incidentRevision;
        final int entryCount;
        final long zipSizeBytes;
        final long uncompressedBytes;

        ExportResult(boolean success, String reason, File zipFile, String privacyMode,
                String incidentId, int incidentRevision, int entryCount,
                long zipSizeBytes, long uncompressedBytes) {
            this.success = success;
            this.reason = reason;
            this.zipFile = zipFile;
            this.privacyMode = privacyMode;
            this.incidentId = incidentId;
            this.incidentRevision = incidentRevision;
            this.entryCount = entryCount;
            this.zipSizeBytes = zipSizeBytes;
            this.uncompressedBytes = uncompressedBytes;
        }

        /**
         * Reason is a short code such as NO_INCIDENT or EXPORT_FAILED; the privacy mode and
         * incident id are empty strings, not null.
         */
        static ExportResult failure(String reason) {
            return new ExportResult(false, reason, null, "", "", 0, 0, 0, 0);
        }
    }

    /**
     * One archive entry backed either by bytes in memory or by a file on disk; exactly one of
     * bytes and file is non-null, and size is fixed when the entry is created.
     */
    private static final class ArchiveEntry {
        final String name;
        final byte[] bytes;
        final File file;
        final long size;

        private ArchiveEntry(String name, byte[] bytes, File file, long size) {
            this.name = name;
            this.bytes = bytes;
            this.file = file;
            this.size = size;
        }

        /**
         * Rejects names containing ".." or starting with "/" so entries stay relative; oversize
         * content throws, which exportIncident turns into EXPORT_FAILED.
         */
        static ArchiveEntry fromBytes(String name, byte[] bytes, int maxBytes) {
            if (name == null || name.contains("..") || name.startsWith("/")
                    || bytes == null || bytes.length > maxBytes) {
                throw new IllegalArgumentException("invalid byte entry");
            }
            return new ArchiveEntry(name, bytes, null, bytes.length);
        }

        /**
         * The size is the file length at this moment; the contents are read later, both for
         * hashing and when the ZIP is written.
         */
        static ArchiveEntry fromFile(String name, File file) {
            if (name == null || name.contains("..") || name.startsWith("/")
                    || file == null || !file.isFile()) {
                throw new IllegalArgumentException("invalid file entry");
            }
            return new ArchiveEntry(name, null, file, file.length());
        }

        /**
         * Hashes the in-memory bytes directly or streams the file in 16 KiB reads, so large
         * artifacts are not loaded whole.
         */
        String sha256Hex() throws Exception {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (bytes != null) {
                digest.update(bytes);
            } else {
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        digest.update(buffer, 0, count);
                    }
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is
            // always 64 characters, the width that readChecksums requires.
            StringBuilder hex = new StringBuilder(64);
            for (byte item : digest.digest()) {
                hex.append(String.format(Locale.US, "%02x", item & 0xFF));
            }
            return hex.toString();
        }
    }

    /**
     * Result of turning session events into JSON Lines: the bytes, how many events fit, and
     * whether any were left out.
     */
    private static final class EventsChunk {
        final byte[] bytes;
        final int count;
        final boolean truncated;

        EventsChunk(byte[] bytes, int count, boolean truncated) {
            this.bytes = bytes;
            this.count = count;
            this.truncated = truncated;
        }
    }

    /**
     * Runs under LOCK from start to finish. Sections are turned into entries, the manifest is put
     * in front, the size limits are checked, checksums are computed, and then the archive is
     * written, verified, moved into place and old exports are pruned. Any exception inside the try
     * becomes EXPORT_FAILED.
     */
    ExportResult exportIncident(IncidentReportLoader.IncidentReport state, String localReport,
            String anonymizedReport, boolean localDetails) {
        synchronized (LOCK) {
            // A report with no stored incident cannot be exported; a missing candidate is allowed
            // and only yields empty sections.
            if (state == null || state.stored == null) return ExportResult.failure("NO_INCIDENT");
            if (!ensureDirectory(exportDir)) return ExportResult.failure("EXPORT_DIRECTORY_UNAVAILABLE");
            IncidentStore.StoredIncident incident = state.stored;
            DiagnosticIncident fullIncident = state.candidate;
            DiagnosticIncident.IncidentSections sections = fullIncident != null
                    ? fullIncident.sections : DiagnosticIncident.IncidentSections.empty();
            // In local-details mode the redactor is built with that flag; every usage snapshot is
            // fed to collectPackages before any mask call below.
            PackageNameRedactor redactor = new PackageNameRedactor(localDetails, packageName);
            for (JSONObject usage : sections.usageSnapshots) {
                redactor.collectPackages(usage);
            }

            try {
                List<ArchiveEntry> artifacts = new ArrayList<>();
                // Masking runs first and stripping runs on the masked copy, so both modes get the
                // redactor's package handling.
                JSONObject incidentJson = redactor.mask(incident.json);
                if (!localDetails) stripSensitiveKeys(incidentJson, "");
                artifacts.add(ArchiveEntry.fromBytes(
                        "incident.json", serializeDefault(incidentJson), MAX_JSON_BYTES));
                // Local mode uses the local report and standard mode the anonymized one; if that
                // one is null or empty, the primary finding plus a newline is used.
                String text = localDetails ? localReport : anonymizedReport;
                if (text == null || text.isEmpty()) {
                    text = incident.primaryFinding + "\n";
                }
                artifacts.add(ArchiveEntry.fromBytes(
                        "report.txt", truncateUtf8(text, MAX_REPORT_BYTES), MAX_REPORT_BYTES));
                artifacts.add(ArchiveEntry.fromBytes("timeline.csv",
                        buildTimelineCsv(sections, redactor), MAX_JSON_BYTES));
                artifacts.add(ArchiveEntry.fromBytes("exit_info.json",
                        buildExitInfoJson(sections.exits, redactor, localDetails), MAX_JSON_BYTES));
                artifacts.add(ArchiveEntry.fromBytes("identity.json", buildRecordsJson(
                        "identity", sections.identities, redactor, false, localDetails, MAX_JSON_BYTES), MAX_JSON_BYTES));
                artifacts.add(ArchiveEntry.fromBytes(
                        "collector_status.json", buildCollectorStatus(sections.extras), MAX_JSON_BYTES));

                // Optional sections add an entry only when non-empty, so their names appear in the
                // manifest only when present.
                if (!sections.launchEvents.isEmpty()) {
                    artifacts.add(ArchiveEntry.fromBytes("launch_events.json",
                            buildRecordsJson("launch_events", sections.launchEvents, redactor, false, localDetails, MAX_JSON_BYTES), MAX_JSON_BYTES));
                }
                if (!sections.usageSnapshots.isEmpty()) {
                    artifacts.add(ArchiveEntry.fromBytes("usage_events.json",
                            buildUsageEventsJson(sections.usageSnapshots, redactor), MAX_JSON_BYTES));
                }
                if (!sections.javaCrashes.isEmpty()) {
                    artifacts.add(ArchiveEntry.fromBytes("java_crashes.json",
                            buildRecordsJson("java_crashes", sections.javaCrashes, redactor, false, localDetails, MAX_JSON_BYTES), MAX_JSON_BYTES));
                }
                if (!sections.nativeCrashes.isEmpty()) {
                    artifacts.add(ArchiveEntry.fromBytes("native_crashes.json",
                            buildRecordsJson("native_crashes", sections.nativeCrashes, redactor, false, localDetails, MAX_JSON_BYTES), MAX_JSON_BYTES));
                }
                if (!sections.runtimeAnomalies.isEmpty()) {
                    artifacts.add(ArchiveEntry.fromBytes("runtime_anomalies.json",
                            buildRecordsJson("runtime_anomalies", sections.runtimeAnomalies, redactor, false, localDetails, MAX_JSON_BYTES), MAX_JSON_BYTES));
                }
                // Adds three entries per valid session under sessions/<id>/ and then, after all
                // generated entries, the copied files under artifacts/.
                addSessionEntries(artifacts, sections.diagnosticSessions, redactor, localDetails);
                collectArtifacts(artifacts, sections, localDetails);

                // The names are collected before the manifest exists so the manifest can list
                // itself first and checksums.sha256 last, matching the final write order.
                List<String> entryNames = new ArrayList<>();
                for (ArchiveEntry artifact : artifacts) entryNames.add(artifact.name);
                entryNames.add(0, "manifest.json");
                entryNames.add("checksums.sha256");
                JSONObject manifest = buildManifest(incident, localDetails, sections, entryNames);
                // Inserted at index 0 so the manifest is the first entry written and is included
                // in the checksums built below.
                artifacts.add(0, ArchiveEntry.fromBytes(
                        "manifest.json", serializeDefault(manifest), MAX_JSON_BYTES));

                // The first check leaves out the checksum file because it does not exist yet; the
                // second check includes it, since it adds one line per entry.
                long entryBytes = 0;
                for (ArchiveEntry artifact : artifacts) entryBytes += artifact.size;
                if (entryBytes > MAX_UNCOMPRESSED_BYTES) {
                    return ExportResult.failure("UNCOMPRESSED_LIMIT_EXCEEDED");
                }
                // Computed only after the manifest is in the list, so every entry except the
                // checksum file itself is hashed; the checksum text is capped at 256 KiB, the same
                // limit readChecksums applies.
                ArchiveEntry checksums = ArchiveEntry.fromBytes("checksums.sha256",
                        buildChecksums(artifacts).getBytes(StandardCharsets.UTF_8), 256 * 1024);
                entryBytes += checksums.size;
                if (entryBytes > MAX_UNCOMPRESSED_BYTES) {
                    return ExportResult.failure("UNCOMPRESSED_LIMIT_EXCEEDED");
                }

                long now = System.currentTimeMillis();
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(now));
                // Name is the prefix, a yyyyMMdd-HHmmss stamp, the incident id and "-r" plus the
                // revision; revision 3 ends in "-r3.zip".
                String fileName = ZIP_PREFIX + stamp + "-" + incident.incidentId + "-r" + incident.revision + ".zip";
                File zipFile = new File(exportDir, fileName);
                // Writes go to a .tmp sibling in the same directory, so a failed or partial write
                // never takes the final name.
                File tempFile = new File(exportDir, fileName + ".tmp");
                // Fails if writing fails, the temp file is empty or over 12 MiB, or verifyZip
                // finds a mismatch; the temp file is then deleted.
                if (!writeZip(tempFile, artifacts, checksums)
                        || tempFile.length() <= 0 || tempFile.length() > MAX_ZIP_BYTES
                        || !verifyZip(tempFile, entryNames)) {
                    tempFile.delete();
                    return ExportResult.failure("ZIP_WRITE_OR_VERIFY_FAILED");
                }
                // Overwrites an existing archive with the same name; the size is checked again
                // because the move could fall back to a non-atomic move.
                replaceFile(tempFile, zipFile);
                if (!zipFile.isFile() || zipFile.length() <= 0 || zipFile.length() > MAX_ZIP_BYTES) {
                    return ExportResult.failure("ZIP_REPLACE_FAILED");
                }
                // Runs only after a successful move, so the new archive takes part in retention;
                // its .tmp has already been renamed away.
                pruneOldExports(now);
                // artifacts holds every entry except the checksum file, hence the +1; entryBytes
                // includes the checksum file.
                return new ExportResult(true, "OK", zipFile,
                        localDetails ? "LOCAL_DETAILS_CONFIRMED" : "STANDARD_ANONYMIZED",
                        incident.incidentId, incident.revision, artifacts.size() + 1, zipFile.length(), entryBytes);
            } catch (Throwable exportFailure) {
                return ExportResult.failure("EXPORT_FAILED");
            }
        }
    }

    /**
     * Writes all entries in list order and the checksum file last. The stream is finished and
     * flushed, and synced if durableWrites is set, before the try closes it. Any error returns
     * false.
     */
    private boolean writeZip(File file, List<ArchiveEntry> artifacts, ArchiveEntry checksums) {
        try (FileOutputStream outputStream = new FileOutputStream(file);
             ZipOutputStream zip = new ZipOutputStream(outputStream)) {
            byte[] buffer = new byte[16 * 1024];
            for (ArchiveEntry artifact : artifacts) writeEntry(zip, artifact, buffer);
            writeEntry(zip, checksums, buffer);
            zip.finish();
            zip.flush();
            // getFD is taken from the underlying file stream because the ZIP stream wraps it;
            // syncing here happens before close.
            if (durableWrites) outputStream.getFD().sync();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Copies file-backed entries through the shared buffer in chunks; byte-backed entries go out
     * in one write.
     */
    private static void writeEntry(ZipOutputStream zip, ArchiveEntry artifact, byte[] buffer)
            throws Exception {
        ZipEntry entry = new ZipEntry(artifact.name);
        // Sets every entry's modification time to the same fixed value instead of the current
        // clock.
        entry.setTime(0);
        zip.putNextEntry(entry);
        if (artifact.bytes != null) {
            zip.write(artifact.bytes);
        } else {
            try (FileInputStream inputStream = new FileInputStream(artifact.file)) {
                int count;
                while ((count = inputStream.read(buffer)) != -1) zip.write(buffer, 0, count);
            }
        }
        zip.closeEntry();
    }

    /**
     * Reopens the written archive. It requires the expected names to be distinct and include the
     * checksum file, each named entry to be a file with a known size within the limit, the
     * declared sizes to sum within the limit, no extra entries, and every non-checksum entry to
     * hash to the listed value.
     */
    private boolean verifyZip(File file, List<String> expectedNames) {
        try (ZipFile zip = new ZipFile(file)) {
            Set<String> names = new HashSet<>(expectedNames);
            // A duplicate name collapses in the set and makes the sizes differ, so duplicates
            // fail.
            if (names.size() != expectedNames.size() || !names.contains("checksums.sha256")) {
                return false;
            }
            long declaredBytes = 0;
            for (String expectedName : expectedNames) {
                ZipEntry entry = zip.getEntry(expectedName);
                // getSize returns -1 when the size is unknown, which also fails, so every counted
                // size is a real declared value.
                if (entry == null || entry.isDirectory() || entry.getSize() < 0
                        || entry.getSize() > MAX_UNCOMPRESSED_BYTES) {
                    return false;
                }
                declaredBytes += entry.getSize();
                if (declaredBytes > MAX_UNCOMPRESSED_BYTES) return false;
            }
            // Since every expected name was found, an equal count means the archive has no entries
            // beyond them.
            if (zip.size() != expectedNames.size()) return false;
            Map<String, String> checksums = readChecksums(zip);
            // With N expected names, the checksum file must list exactly N-1 entries and never
            // itself; hashes are then recomputed from the archive's decompressed data.
            if (checksums.size() != expectedNames.size() - 1
                    || checksums.containsKey("checksums.sha256")) return false;
            for (String expectedName : expectedNames) {
                if ("checksums.sha256".equals(expectedName)) continue;
                String expectedHash = checksums.get(expectedName);
                if (expectedHash == null || !expectedHash.equals(
                        sha256Hex(zip, zip.getEntry(expectedName)))) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Recomputes an entry's hash by streaming its decompressed bytes, formatted the same way as
     * ArchiveEntry.sha256Hex so the strings can be compared directly.
     */
    private static String sha256Hex(ZipFile zip, ZipEntry entry) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = zip.getInputStream(entry)) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = stream.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) hex.append(String.format(Locale.US, "%02x", value & 0xFF));
        return hex.toString();
    }

    /**
     * Parses lines of 64 lowercase hex digits, two spaces, then a name. It throws on a malformed
     * line, an unsafe name or a repeated name, and verifyZip treats a throw as failure.
     */
    private static Map<String, String> readChecksums(ZipFile zip) throws Exception {
        ZipEntry entry = zip.getEntry("checksums.sha256");
        if (entry == null || entry.getSize() < 0 || entry.getSize() > 256 * 1024) {
            throw new IllegalArgumentException("invalid checksum entry");
        }
        // The declared size is at most 256 KiB here, so the cast to int fits.
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) entry.getSize());
        try (InputStream stream = zip.getInputStream(entry)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                // Also enforced while reading, so decompressed data is capped at 256 KiB even if
                // it differs from the declared size.
                if (output.size() + count > 256 * 1024) {
                    throw new IllegalArgumentException("checksum entry exceeds limit");
                }
                output.write(buffer, 0, count);
            }
        }
        Map<String, String> result = new HashMap<>();
        // split drops trailing empty strings, and the remaining empty lines are skipped, so the
        // final newline written by buildChecksums is accepted.
        String[] lines = new String(output.toByteArray(), StandardCharsets.UTF_8).split("\\n");
        for (String line : lines) {
            if (line.isEmpty()) continue;
            // For "<64 hex>  report.txt" the two spaces start at index 64 and the name is
            // "report.txt"; a shorter hash or a missing name fails this test.
            int separator = line.indexOf("  ");
            if (separator != 64 || separator + 2 >= line.length()) {
                throw new IllegalArgumentException("invalid checksum line");
            }
            String hash = line.substring(0, separator);
            String name = line.substring(separator + 2);
            // put returns the previous hash when a name repeats, so a second line for the same
            // name fails.
            if (!hash.matches("[0-9a-f]{64}") || name.contains("..") || name.startsWith("/")
                    || result.put(name, hash) != null) {
                throw new IllegalArgumentException("invalid checksum item");
            }
        }
        return result;
    }

    /**
     * Merges system, process and trim memory records into one CSV sorted by timestamp, with ties
     * broken by record type. It stops before the first line that would push the CSV past
     * MAX_JSON_BYTES.
     */
    private byte[] buildTimelineCsv(DiagnosticIncident.IncidentSections sections,
            PackageNameRedactor redactor) {
        List<JSONObject> records = new ArrayList<>();
        records.addAll(sections.systemMemory);
        records.addAll(sections.processMemory);
        records.addAll(sections.trimMemory);
        // timestampOf picks the time field by record type, so process_memory rows sort by
        // collector time and the others by wall time.
        records.sort(Comparator
                .comparingLong((JSONObject item) -> timestampOf(item))
                .thenComparing(item -> recordTypeOf(item)));
        StringBuilder csv = new StringBuilder(32 * 1024);
        csv.append("recordType,timestampMs,bootSessionId,sessionId,processInstanceId,role,")
                .append("physicalProcessName,physicalPid,guestPackageName,identityConfidence,success,")
                .append("errorCode,totalMemBytes,availMemBytes,thresholdBytes,lowMemory,totalPssKb,")
                .append("dalvikPssKb,nativePssKb,otherPssKb,trimLevel,trimLevelName\n");
        boolean truncated = false;
        for (JSONObject record : records) {
            String rawGuest = record.optString("guestPackageName", "");
            // Only non-empty guest package names go through the redactor; an empty value stays an
            // empty cell.
            String guestPackage = rawGuest.isEmpty() ? "" : redactor.maskPackageName(rawGuest);
            String line = csvLine(
                    record.optString("recordType", ""),
                    String.valueOf(timestampOf(record)),
                    record.optString("bootSessionId", ""),
                    record.optString("sessionId", ""),
                    record.optString("processInstanceId", ""),
                    record.optString("role", ""),
                    record.optString("physicalProcessName", ""),
                    longFieldText(record, "physicalPid"), guestPackage,
                    record.optString("identityConfidence", ""),
                    booleanFieldText(record, "success"), record.optString("errorCode", ""),
                    longFieldText(record, "totalMemBytes"),
                    longFieldText(record, "availMemBytes"),
                    longFieldText(record, "thresholdBytes"),
                    booleanFieldText(record, "lowMemory"),
                    longFieldText(record, "totalPssKb"),
                    longFieldText(record, "dalvikPssKb"),
                    longFieldText(record, "nativePssKb"),
                    longFieldText(record, "otherPssKb"),
                    longFieldText(record, "trimLevel"), record.optString("trimLevelName", ""));
            // Re-encodes the whole CSV so far on each row to measure its UTF-8 length; once a row
            // would not fit, it and every later row are dropped.
            if (csv.toString().getBytes(StandardCharsets.UTF_8).length
                    + line.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) {
                truncated = true;
                break;
            }
            csv.append(line);
        }
        // The marker line is added only when a row was dropped, after the size check.
        if (truncated) csv.append("# truncated_by_export_limit\n");
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Quotes a field only when it holds a comma, quote, CR or LF, and doubles inner quotes: a,"b"
     * becomes "a,""b""". Null values become empty fields.
     */
    private static String csvLine(String... values) {
        StringBuilder line = new StringBuilder();
        for (int index = 0; index < values.length; index++) {
            if (index > 0) line.append(',');
            String value = values[index] != null ? values[index] : "";
            if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0
                    || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                line.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                line.append(value);
            }
        }
        return line.append('\n').toString();
    }

    /**
     * An absent key gives an empty cell rather than 0, so a missing value stays distinct from
     * zero; a present but non-numeric value gives 0.
     */
    private static String longFieldText(JSONObject record, String key) {
        return record.has(key) ? String.valueOf(record.optLong(key, 0L)) : "";
    }

    private static String booleanFieldText(JSONObject record, String key) {
        // As with longFieldText, an absent key gives an empty cell and a present non-boolean value
        // gives false.
        return record.has(key) ? String.valueOf(record.optBoolean(key, false)) : "";
    }

    /**
     * process_memory records are timed by collectorWallTimeMs and all others by wallTimeMs; a
     * missing field sorts as 0, first.
     */
    private static long timestampOf(JSONObject record) {
        String key = "process_memory".equals(record.optString("recordType", ""))
                ? "collectorWallTimeMs" : "wallTimeMs";
        return record.optLong(key, 0L);
    }

    private static String recordTypeOf(JSONObject record) {
        return record.optString("recordType", "");
    }

    /**
     * Usage records go through maskForExport rather than mask before being wrapped in a capped
     * JSON document.
     */
    private byte[] buildUsageEventsJson(List<JSONObject> records, PackageNameRedactor redactor)
            throws Exception {
        List<JSONObject> redacted = new ArrayList<>();
        for (JSONObject record : records) redacted.add(redactor.maskForExport(record));
        return buildJsonDocument("usage_events", redacted, MAX_JSON_BYTES);
    }

    /**
     * Each exit record is turned into JSON, masked, and in standard mode stripped with "exit_info"
     * as its record type.
     */
    private byte[] buildExitInfoJson(List<ExitInfoRecord> records, PackageNameRedactor redactor,
            boolean localDetails) throws Exception {
        List<JSONObject> redacted = new ArrayList<>();
        for (ExitInfoRecord record : records) {
            JSONObject json = redactor.mask(record.toJson());
            if (!localDetails) stripSensitiveKeys(json, "exit_info");
            redacted.add(json);
        }
        return buildJsonDocument("exit_info", redacted, MAX_JSON_BYTES);
    }

    /**
     * usageAlias chooses maskForExport instead of mask; stripping in standard mode uses
     * recordType, which stripSensitiveKeys compares against "processStateSummary".
     */
    private byte[] buildRecordsJson(String recordType, List<JSONObject> records,
            PackageNameRedactor redactor, boolean usageAlias, boolean localDetails, int maxBytes)
            throws Exception {
        List<JSONObject> redacted = new ArrayList<>();
        for (JSONObject record : records) {
            JSONObject output = usageAlias ? redactor.maskForExport(record) : redactor.mask(record);
            if (!localDetails) stripSensitiveKeys(output, recordType);
            redacted.add(output);
        }
        return buildJsonDocument(recordType, redacted, maxBytes);
    }

    /**
     * Adds records one at a time and measures the compact serialized document after each one. The
     * first record that pushes it over maxBytes is removed and the loop stops, so only a leading
     * run of records is kept.
     */
    private byte[] buildJsonDocument(String recordType, List<JSONObject> records, int maxBytes)
            throws Exception {
        JSONObject document = new JSONObject();
        document.put("schemaVersion", 1);
        document.put("recordType", recordType);
        JSONArray array = new JSONArray();
        boolean truncated = false;
        for (JSONObject record : records) {
            array.put(record);
            document.put("records", array);
            document.put("truncated", false);
            // Measured in compact form; serializeJson later tries the indented form and keeps it
            // only if it also fits.
            if (document.toString().getBytes(StandardCharsets.UTF_8).length > maxBytes) {
                array.remove(array.length() - 1);
                truncated = true;
                break;
            }
        }
        document.put("records", array);
        document.put("recordCount", array.length());
        document.put("sourceRecordCount", records.size());
        // The document is marked truncated whenever fewer records were kept than supplied;
        // recordCount and sourceRecordCount give both numbers.
        document.put("truncated", truncated || array.length() < records.size());
        return serializeJson(document, maxBytes);
    }

    /**
     * The capabilities object is copied by serializing and reparsing it, so the document does not
     * share the caller's object; null gives an empty object.
     */
    private byte[] buildCollectorStatus(JSONObject capabilities) throws Exception {
        JSONObject document = new JSONObject();
        document.put("schemaVersion", 1);
        document.put("recordType", "collector_status");
        document.put("capabilities",
                capabilities != null ? new JSONObject(capabilities.toString()) : new JSONObject());
        return serializeJson(document, MAX_JSON_BYTES);
    }

    /**
     * Sessions that are null or fail DiagnosticSession.isHexId(id, 32) are skipped. Each other
     * session gets a masked manifest, its events as JSON Lines, and a status entry that records
     * how many events fit.
     */
    private void addSessionEntries(List<ArchiveEntry> artifacts, List<DiagnosticSession> sessions,
            PackageNameRedactor redactor, boolean localDetails) throws Exception {
        for (DiagnosticSession session : sessions) {
            // The id becomes part of the entry path, so only ids that pass the hex check are used
            // in names.
            if (session == null || !DiagnosticSession.isHexId(session.sessionId, 32)) continue;
            String base = "sessions/" + session.sessionId + "/";
            JSONObject manifest = redactor.mask(session.json);
            if (!localDetails) stripSensitiveKeys(manifest, "diagnostic_session_manifest");
            artifacts.add(ArchiveEntry.fromBytes(base + "manifest.json",
                    serializeJson(manifest, MAX_JSON_BYTES), MAX_JSON_BYTES));

            EventsChunk events = buildEventsChunk(session.events, redactor,
                    localDetails, MAX_JSON_BYTES);
            artifacts.add(ArchiveEntry.fromBytes(base + "events.jsonl",
                    events.bytes, MAX_JSON_BYTES));

            JSONObject status = new JSONObject();
            status.put("schemaVersion", 1);
            status.put("recordType", "diagnostic_session_export_status");
            status.put("sessionId", session.sessionId);
            // These fields copy session flags under export names: rebootDetected picks FINAL or
            // OPEN, hostAlive and recoveredFlag are written as-is.
            status.put("sourceManifestKind", session.rebootDetected ? "FINAL" : "OPEN");
            status.put("sourceEventsFilePresent", session.hostAlive);
            status.put("sourceEventsComplete", session.recoveredFlag);
            status.put("sourceEventCount", session.events.size());
            status.put("exportedEventCount", events.count);
            status.put("exportTruncated", events.truncated);
            artifacts.add(ArchiveEntry.fromBytes(base + "read_status.json",
                    serializeJson(status, MAX_JSON_BYTES), MAX_JSON_BYTES));
        }
    }

    /**
     * Writes one masked JSON object per line. It stops at the first line that would not fit or
     * that alone exceeds maxBytes, so later smaller events are not tried.
     */
    private EventsChunk buildEventsChunk(List<JSONObject> records,
            PackageNameRedactor redactor, boolean localDetails, int maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int count = 0;
        boolean truncated = false;
        for (JSONObject record : records) {
            JSONObject safe = redactor.mask(record);
            if (!localDetails) stripSensitiveKeys(safe, "diagnostic_session_event");
            byte[] line = (safe.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            if (line.length > maxBytes || output.size() + line.length > maxBytes) {
                truncated = true;
                break;
            }
            output.write(line);
            count++;
        }
        // truncated is set both when the loop broke and whenever fewer events were written than
        // supplied.
        return new EventsChunk(output.toByteArray(), count, truncated || count < records.size());
    }

    /**
     * Lists every entry name, including itself and the checksum file, along with the privacy mode,
     * the evidence counts and the size limits. generatedAtMs is read separately from the clock
     * used for the file name.
     */
    private JSONObject buildManifest(IncidentStore.StoredIncident incident,
            boolean localDetails, DiagnosticIncident.IncidentSections sections,
            List<String> entryNames) throws Exception {
        JSONObject json = new JSONObject();
        json.put("schemaVersion", 1);
        json.put("recordType", "diagnostic_export_manifest");
        json.put("generatedAtMs", System.currentTimeMillis());
        json.put("incidentId", incident.incidentId);
        json.put("incidentRevision", incident.revision);
        json.put("incidentTimeMs", incident.incidentTimeMs);
        json.put("privacyMode", localDetails
                ? "LOCAL_DETAILS_CONFIRMED"
                : "STANDARD_ANONYMIZED");
        json.put("usagePackagePolicy", localDetails
                ? "REAL_PACKAGE_AND_CLASS_CONFIRMED"
                : "EXTERNAL_PACKAGE_PER_EXPORT_ALIAS_CLASS_REMOVED");
        // Always false in this manifest.
        json.put("firebaseUsagePackageUpload", false);
        json.put("selectedEvidenceCounts", sections.countsJson());
        json.put("entries", DiagnosticIncident.toJsonArray(entryNames));
        json.put("checksumAlgorithm", "SHA-256");
        // Reports three of the class constants; the artifact total and per-entry caps are not
        // listed.
        json.put("limits", new JSONObject().put("maxZipBytes", MAX_ZIP_BYTES)
                .put("maxUncompressedBytes", MAX_UNCOMPRESSED_BYTES)
                .put("maxSingleArtifactBytes", MAX_SINGLE_ARTIFACT_BYTES));
        json.put("limitations", new JSONArray()
                .put("TIME_PROXIMITY_IS_NOT_CAUSALITY")
                .put("USAGE_EVENTS_DO_NOT_PROVE_PROCESS_LIVENESS")
                .put("SESSION_LIFECYCLE_IS_CONTEXT_UNLESS_CORROBORATED")
                .put("SHARING_SUCCESS_DOES_NOT_PROVE_RECIPIENT_READABILITY"));
        return json;
    }

    /**
     * One line per entry in list order: 64 hex digits, two spaces, the name and a newline, the
     * format readChecksums parses.
     */
    private static String buildChecksums(List<ArchiveEntry> artifacts) throws Exception {
        StringBuilder checksums = new StringBuilder();
        for (ArchiveEntry artifact : artifacts) {
            checksums.append(artifact.sha256Hex()).append("  ").append(artifact.name).append('\n');
        }
        return checksums.toString();
    }

    /**
     * Copies exit trace files in both modes and native crash records only in local mode. Each file
     * must sit directly in its directory, be non-empty, be at most 4 MiB, and fit the remaining 8
     * MiB shared budget; files that fail are skipped silently.
     */
    private void collectArtifacts(List<ArchiveEntry> output,
            DiagnosticIncident.IncidentSections sections, boolean localDetails) {
        long total = 0;
        File exitDir = new File(new File(filesDir, "diagnostics_v2"), "exit_ledger");
        for (ExitInfoRecord exit : sections.exits) {
            String name = exit.trace.artifactFile;
            // Names containing either path separator are rejected before building the path, and
            // isChildOf then confirms the canonical parent.
            if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")) continue;
            File file = new File(exitDir, name);
            // Budget example: with 5 MiB already taken, a 3.5 MiB file is skipped but a later 2
            // MiB file still fits, since the loop continues.
            if (!isChildOf(exitDir, file) || !file.isFile() || file.length() <= 0
                    || file.length() > MAX_SINGLE_ARTIFACT_BYTES
                    || total + file.length() > MAX_ARTIFACTS_TOTAL_BYTES) continue;
            output.add(ArchiveEntry.fromFile("artifacts/" + sanitizeFileName(name), file));
            total += file.length();
        }
        // Standard mode stops after exit traces, so native crash record files are exported only
        // with local details confirmed.
        if (!localDetails) return;
        File nativeDir = new File(filesDir, "space_native_crash_archive");
        for (JSONObject record : sections.nativeCrashes) {
            String source = record.optString("sourceFile", "");
            String crashId = sanitizeFileName(record.optString("crashId", "unknown"));
            if (source.isEmpty()) continue;
            // Only the last component of sourceFile is used, with ".record" appended, so a
            // recorded path can only point into nativeDir.
            File file = new File(nativeDir, new File(source).getName() + ".record");
            if (!isChildOf(nativeDir, file) || !file.isFile() || file.length() <= 0
                    || file.length() > MAX_SINGLE_ARTIFACT_BYTES
                    || total + file.length() > MAX_ARTIFACTS_TOTAL_BYTES) continue;
            output.add(ArchiveEntry.fromFile(
                    "artifacts/native_fixed_" + crashId + ".record", file));
            total += file.length();
        }
    }

    /**
     * First deletes archives older than the retention window, then deletes oldest-first down to
     * four. It finally removes every .tmp file in the export directory. Failed deletes are
     * ignored.
     */
    private void pruneOldExports(long now) {
        File[] files = exportDir.listFiles(DiagnosticExporter::isExportZip);
        if (files == null) return;
        List<File> remaining = new ArrayList<>(Arrays.asList(files));
        remaining.sort(Comparator.comparingLong(File::lastModified)
                .thenComparing(File::getName));
        // Clamped at zero so a clock earlier than seven days after the epoch does not yield a
        // negative cutoff.
        long expiredBefore = Math.max(0L, now - RETENTION_MS);
        for (File file : new ArrayList<>(remaining)) {
            // A file stays in the list if its delete fails, so it still counts toward the
            // four-file cap.
            if (file.lastModified() < expiredBefore && file.delete()) remaining.remove(file);
        }
        // With six archives none expired, the two with the oldest lastModified are deleted; equal
        // times are ordered by name.
        while (remaining.size() > MAX_SESSIONS_KEPT) {
            File oldest = remaining.remove(0);
            oldest.delete();
        }
        File[] temporary = exportDir.listFiles(DiagnosticExporter::isTempFile);
        if (temporary != null) {
            for (File file : temporary) file.delete();
        }
    }

    /**
     * Only regular files with the export prefix and .zip suffix are subject to retention; other
     * files in the directory are left alone.
     */
    private static boolean isExportZip(File file) {
        return file.isFile() && file.getName().startsWith(ZIP_PREFIX)
                && file.getName().endsWith(".zip");
    }

    private static boolean isTempFile(File file) {
        return file.isFile() && file.getName().endsWith(".tmp");
    }

    /**
     * True if the directory already exists or mkdirs creates it; a path taken by a regular file
     * returns false.
     */
    private static boolean ensureDirectory(File directory) {
        return directory != null && (directory.isDirectory() || directory.mkdirs());
    }

    /**
     * Requires the file's canonical parent to equal the canonical directory, so files in nested
     * subdirectories or reached through ".." or links outside are rejected; any error counts as
     * not a child.
     */
    private static boolean isChildOf(File parent, File file) {
        try {
            return parent.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries an atomic replacing move first; if that throws for any reason, a plain replacing move
     * is attempted, and its failure propagates.
     */
    private static void replaceFile(File source, File destination) throws Exception {
        try {
            Files.move(source.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable ignored) {
            Files.move(source.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Encodes to UTF-8 and returns it unchanged if within maxBytes; otherwise it cuts at maxBytes
     * and then steps back to a character boundary.
     */
    private static byte[] truncateUtf8(String value, int maxBytes) {
        byte[] encoded = (value != null ? value : "").getBytes(StandardCharsets.UTF_8);
        if (encoded.length <= maxBytes) return encoded;
        // Example with maxBytes 4 and "abcéx" (7 bytes): encoded[4] is the continuation byte of é,
        // so end moves to 3 and "abc" is returned.
        int end = maxBytes;
        // Step back so a multi-byte UTF-8 sequence is not cut in half.
        while (end > 0 && (encoded[end] & 0xC0) == 0x80) end--;
        return java.util.Arrays.copyOf(encoded, Math.max(0, end));
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "a b/c"
     * becomes "a_b_c"; the result is cut to 160 characters and null gives "unknown".
     */
    private static String sanitizeFileName(String value) {
        String safe = value != null ? value.replaceAll("[^A-Za-z0-9._-]", "_") : "unknown";
        return safe.length() > 160 ? safe.substring(0, 160) : safe;
    }

    /**
     * Recursively removes a fixed set of keys from the object and from nested objects and object
     * elements of arrays. A "data" key is removed only when the enclosing key, passed down as
     * recordType, is "processStateSummary".
     */
    private static void stripSensitiveKeys(JSONObject json, String recordType) {
        if (json == null) return;
        List<String> keys = new ArrayList<>();
        // The keys are copied into a list first so the loop can remove keys from the object
        // without iterating over its live key set.
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        for (String key : keys) {
            if ("sourceFile".equals(key) || "realUid".equals(key)
                    || "packageUid".equals(key) || "definingUid".equals(key)
                    || "launchTokenId".equals(key) || "processStartToken".equals(key)
                    || "generalRegisters".equals(key) || "stackBytes".equals(key)
                    || ("processStateSummary".equals(recordType) && "data".equals(key))) {
                json.remove(key);
            } else {
                // Each child is visited with its own key as the record type; non-object array
                // elements such as strings or numbers are left as they are.
                Object child = json.opt(key);
                if (child instanceof JSONObject) {
                    stripSensitiveKeys((JSONObject) child, key);
                } else if (child instanceof JSONArray) {
                    JSONArray array = (JSONArray) child;
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject item = array.optJSONObject(index);
                        if (item != null) stripSensitiveKeys(item, key);
                    }
                }
            }
        }
    }

    /**
     * Serializes with the 2 MiB default cap used for the manifest and incident entries.
     */
    private static byte[] serializeDefault(JSONObject json) throws Exception {
        return serializeJson(json, MAX_JSON_BYTES);
    }

    /**
     * Tries 2-space indented JSON first and falls back to compact JSON only when the indented form
     * exceeds maxBytes; it throws if even compact output is too large.
     */
    private static byte[] serializeJson(JSONObject json, int maxBytes) throws Exception {
        byte[] pretty = json.toString(2).getBytes(StandardCharsets.UTF_8);
        if (pretty.length <= maxBytes) return pretty;
        byte[] compact = json.toString().getBytes(StandardCharsets.UTF_8);
        if (compact.length > maxBytes) {
            throw new IllegalArgumentException("JSON entry exceeds limit");
        }
        return compact;
    }
}
