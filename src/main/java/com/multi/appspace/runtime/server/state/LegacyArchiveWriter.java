/*
 * Copies the legacy state files listed by a StateInventory into an archive directory, next to a
 * manifest.tsv that gives each file's name, presence, length and SHA-256. Entries are built and
 * hashed first, sorted by name, so the manifest text is the same for the same sources. A new
 * archive is filled in a sibling staging directory and then published with a single rename. If the
 * archive directory already exists, it is reused only when its manifest and every present copy
 * match the current sources; otherwise writeArchive fails rather than overwrite it.
 */
package com.multi.appspace.runtime.server.state;

import com.multi.appspace.runtime.helper.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class LegacyArchiveWriter {
    /**
     * Final location of the archive; writeArchive requires it to be absent, or to already hold an
     * archive matching the current sources.
     */
    private final File archiveDirectory;

    public LegacyArchiveWriter(File archiveDirectory) {
        if (archiveDirectory == null) {
            throw new IllegalArgumentException("archiveDirectory == null");
        }
        this.archiveDirectory = archiveDirectory;
    }

    /**
     * Hashes every source before touching the disk, so the reuse check and the new manifest
     * describe the same contents; a mismatch or an unusable path surfaces as IOException.
     */
    public ArchiveResult writeArchive(StateInventory inventory) throws IOException {
        if (inventory == null) {
            throw new IllegalArgumentException("inventory == null");
        }
        List<ArchiveEntry> entries = buildEntries(inventory);
        File parent = archiveDirectory.getParentFile();
        // The parent is created first because the staging directory is placed beside the archive,
        // so the later rename stays inside one directory.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create archive parent: " + parent);
        }
        // Makes repeated calls with unchanged sources return the same archive instead of failing
        // or rewriting it.
        if (archiveDirectory.isDirectory()) {
            ArchiveResult existing = reuseExisting(entries);
            if (existing != null) {
                return existing;
            }
            throw new IOException(
                    "Existing legacy archive differs from current source: " + archiveDirectory);
        }
        if (archiveDirectory.exists()) {
            throw new IOException(
                    "Legacy archive path is not a directory: " + archiveDirectory);
        }
        // A bare relative name has no parent, so the absolute path's parent is used; for an
        // archive named "backup", staging is something like "backup.tmp-123456789".
        File temporary = new File(
                parent == null ? archiveDirectory.getAbsoluteFile().getParentFile() : parent,
                archiveDirectory.getName() + ".tmp-" + System.nanoTime());
        if (!temporary.mkdirs()) {
            throw new IOException("Unable to create archive staging directory: " + temporary);
        }
        // Only flips after the rename, so any failure before publishing removes the partly filled
        // staging directory.
        boolean success = false;
        try {
            for (ArchiveEntry entry : entries) {
                // Missing sources still get a manifest line (exists=false, length 0, empty hash)
                // but no copied file.
                if (!entry.exists) {
                    continue;
                }
                File source = inventory.getFiles().get(entry.name);
                copyFile(source, new File(temporary, entry.name));
            }
            // The manifest is written after all copies, so a published directory never holds a
            // manifest without its files.
            writeManifest(new File(temporary, "manifest.tsv"), entries);
            // File.renameTo reports failure by returning false, so it is turned into an exception
            // here.
            if (!temporary.renameTo(archiveDirectory)) {
                throw new IOException(
                        "Unable to publish legacy archive: " + archiveDirectory);
            }
            onPublished(archiveDirectory);
            success = true;
            return new ArchiveResult(
                    archiveDirectory,
                    new File(archiveDirectory, "manifest.tsv"),
                    entries);
        } finally {
            if (!success) {
                FileUtils.deleteDir(temporary);
            }
        }
    }

    private static void onPublished(File directory) {
    }

    /**
     * A null or non-regular file is recorded as absent; sorting the names keeps entry and manifest
     * order independent of map order.
     */
    private static List<ArchiveEntry> buildEntries(StateInventory inventory)
            throws IOException {
        List<String> names = new ArrayList<String>(inventory.getFiles().keySet());
        Collections.sort(names);
        List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
        for (String name : names) {
            File file = inventory.getFiles().get(name);
            boolean exists = file != null && file.isFile();
            entries.add(new ArchiveEntry(
                    name,
                    exists,
                    exists ? file.length() : 0L,
                    exists ? sha256(file) : ""));
        }
        return entries;
    }

    /**
     * Returns null (not reusable) when the manifest is missing, a present copy differs in length
     * or hash, or the manifest lines differ in content or order from the requested ones.
     */
    private ArchiveResult reuseExisting(List<ArchiveEntry> entries) throws IOException {
        File manifest = new File(archiveDirectory, "manifest.tsv");
        if (!manifest.isFile()) {
            return null;
        }
        List<String> existingLines = readManifest(manifest);
        List<String> requestedLines = new ArrayList<String>();
        for (ArchiveEntry entry : entries) {
            requestedLines.add(entry.toManifestLine());
            if (!entry.exists) {
                continue;
            }
            File file = new File(archiveDirectory, entry.name);
            if (!file.isFile()
                    || file.length() != entry.length
                    || !entry.sha256.equals(sha256(file))) {
                return null;
            }
        }
        if (!requestedLines.equals(existingLines)) {
            return null;
        }
        return new ArchiveResult(archiveDirectory, manifest, entries);
    }

    /**
     * Reads the whole manifest as UTF-8 and drops empty lines and a trailing carriage return, so
     * "a\tx\r\n" yields just ["a\tx"] and the final newline adds no empty entry.
     */
    private static List<String> readManifest(File manifest) throws IOException {
        FileInputStream input = new FileInputStream(manifest);
        try {
            // The size is capped at Integer.MAX_VALUE so the cast cannot overflow to a negative
            // array size.
            byte[] bytes = new byte[(int) Math.min(Integer.MAX_VALUE, manifest.length())];
            int offset = 0;
            while (offset < bytes.length) {
                int count = input.read(bytes, offset, bytes.length - offset);
                if (count < 0) {
                    break;
                }
                offset += count;
            }
            String content = new String(bytes, 0, offset, StandardCharsets.UTF_8);
            List<String> lines = new ArrayList<String>();
            for (String line : content.split("\\n", -1)) {
                if (line.length() > 0) {
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    lines.add(line);
                }
            }
            return lines;
        } finally {
            input.close();
        }
    }

    /**
     * Returns the digest as 64 lowercase hex characters, two per byte.
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream input = new FileInputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
            } finally {
                input.close();
            }
            StringBuilder result = new StringBuilder(64);
            for (byte b : digest.digest()) {
                result.append(String.format(Locale.US, "%02x", Integer.valueOf(b & 0xff)));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new AssertionError(exception);
        }
    }

    /**
     * One tab-separated line per entry, each ending in "\n"; the sync forces the bytes to disk
     * before the directory is renamed into place.
     */
    private static void writeManifest(File manifest, List<ArchiveEntry> entries)
            throws IOException {
        FileOutputStream output = new FileOutputStream(manifest);
        try {
            for (ArchiveEntry entry : entries) {
                output.write((entry.toManifestLine() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            output.getFD().sync();
        } finally {
            output.close();
        }
    }

    /**
     * If the target cannot be opened, the source is closed and the open error is rethrown; after
     * copying, the data is synced and output is closed before input, even when the output close
     * throws.
     */
    private static void copyFile(File source, File target) throws IOException {
        FileInputStream input = new FileInputStream(source);
        FileOutputStream output;
        try {
            output = new FileOutputStream(target);
        } catch (IOException exception) {
            try {
                input.close();
            } catch (IOException ignored) {
                // The open failure is the one reported.
            }
            throw exception;
        }
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.getFD().sync();
        } finally {
            try {
                output.close();
            } finally {
                input.close();
            }
        }
    }

    /**
     * Holds copies of the entries in an unmodifiable list, so later changes to the caller's list
     * do not show here.
     */
    public static final class ArchiveResult {
        public final File directory;
        public final File manifest;
        public final List<ArchiveEntry> entries;

        ArchiveResult(File directory, File manifest, List<ArchiveEntry> entries) {
            this.directory = directory;
            this.manifest = manifest;
            this.entries = Collections.unmodifiableList(
                    new ArrayList<ArchiveEntry>(entries));
        }
    }

    public static final class ArchiveEntry {
        public final String name;
        public final boolean exists;
        public final long length;
        public final String sha256;

        ArchiveEntry(String name, boolean exists, long length, String sha256) {
            this.name = name;
            this.exists = exists;
            this.length = length;
            this.sha256 = sha256;
        }

        /**
         * For example "vss.ini\texists=false\tlength=0\tsha256=" for a missing file; reuseExisting
         * compares these exact strings.
         */
        String toManifestLine() {
            return name
                    + "\texists=" + exists
                    + "\tlength=" + length
                    + "\tsha256=" + sha256;
        }
    }
}
