/*
 * Names the fixed set of legacy state files under stateRoot/data/app/system and records whether
 * other guest content exists in three places. The flags are computed once in create, while file
 * presence, sizes and contents are read again each time fingerprint or hasExistingFile runs.
 * fingerprint hashes the contract version, each file's metadata and bytes, and the flags into one
 * SHA-256 value, so any change to these shows as a different string; getFiles is the name-to-file
 * map that LegacyArchiveWriter archives.
 */
package com.multi.appspace.runtime.server.state;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StateInventory {
    /**
     * Hashed first into every fingerprint, so changing it changes all fingerprints even with
     * unchanged files.
     */
    public static final String CONTRACT_VERSION = "1.0.3";
    private final File rootDir;
    private final File systemDir;
    /**
     * Keys are bare file names and values may point to files that do not exist; insertion order is
     * kept.
     */
    private final Map<String, File> files;
    /**
     * These flags are snapshots taken in create and do not follow later disk changes.
     */
    private final boolean guestPackages;
    private final boolean guestUsers;
    private final boolean guestExternal;

    private StateInventory(
            File rootDir,
            File systemDir,
            Map<String, File> files,
            boolean guestPackages,
            boolean guestUsers,
            boolean guestExternal) {
        this.rootDir = rootDir;
        this.systemDir = systemDir;
        this.files = files;
        this.guestPackages = guestPackages;
        this.guestUsers = guestUsers;
        this.guestExternal = guestExternal;
    }

    /**
     * A null or missing externalRoot simply gives a false external flag.
     */
    public static StateInventory create(File stateRoot, File externalRoot) {
        File systemDir = new File(stateRoot, "data/app/system");
        LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
        putFile(files, systemDir, "packages.ini");
        putFile(files, systemDir, "packages.ini.bak");
        putFile(files, systemDir, "uid-list.ini");
        putFile(files, systemDir, "uid-list.ini.bak");
        putFile(files, systemDir, "account-list.ini");
        putFile(files, systemDir, "job-list.ini");
        putFile(files, systemDir, "device-info.ini");
        putFile(files, systemDir, "vss.ini");
        putFile(files, systemDir, "virtual-loc.ini");
        return new StateInventory(
                stateRoot,
                systemDir,
                files,
                hasForeignEntries(new File(stateRoot, "data/app"), "system"),
                hasContents(new File(stateRoot, "data/user")),
                hasContents(externalRoot));
    }

    private static void putFile(
            Map<String, File> files, File systemDir, String name) {
        files.put(name, new File(systemDir, name));
    }

    /**
     * With baseline "system", a directory holding only "system" and ".session_dir" gives false,
     * while any other entry such as "foo" gives true; an unreadable directory (null list) gives
     * false.
     */
    private static boolean hasForeignEntries(File guestPackageRoot, String baselineName) {
        if (guestPackageRoot == null || !guestPackageRoot.isDirectory()) {
            return false;
        }
        String[] names = guestPackageRoot.list();
        if (names == null) {
            return false;
        }
        for (String name : names) {
            if (!baselineName.equals(name) && !".session_dir".equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for an existing directory with at least one entry.
     */
    private static boolean hasContents(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return false;
        }
        String[] names = directory.list();
        return names != null && names.length > 0;
    }

    /**
     * Names are sorted so map order does not matter; length and modification time are hashed along
     * with the bytes, so touching a file changes the result even when its contents stay the same.
     */
    public String fingerprint() throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateString(digest, "contract=" + CONTRACT_VERSION);
            List<String> names = new ArrayList<String>(files.keySet());
            Collections.sort(names);
            for (String name : names) {
                File file = files.get(name);
                updateString(digest,
                        name + "|exists=" + file.isFile()
                                + "|length=" + (file.isFile() ? file.length() : 0L)
                                + "|modified=" + (file.isFile() ? file.lastModified() : 0L));
                if (file.isFile()) {
                    updateWithFile(digest, file);
                }
            }
            updateString(digest, "guestPackageTrace=" + guestPackages);
            updateString(digest, "guestUserTrace=" + guestUsers);
            updateString(digest, "guestExternalTrace=" + guestExternal);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * An unmodifiable view; callers cannot add or remove entries.
     */
    public Map<String, File> getFiles() {
        return Collections.unmodifiableMap(files);
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getSystemDir() {
        return systemDir;
    }

    public boolean hasExistingFile() {
        for (File file : files.values()) {
            if (file.isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts a file as state only if it exists as a regular file at call time.
     */
    public boolean hasAnyState() {
        return hasExistingFile() || guestPackages || guestUsers || guestExternal;
    }

    public boolean isGuestPackage() {
        return guestPackages;
    }

    public boolean isGuestUser() {
        return guestUsers;
    }

    public boolean isGuestExternal() {
        return guestExternal;
    }

    /**
     * The zero byte after each string keeps boundaries unambiguous, so "ab" then "c" hashes
     * differently from "a" then "bc".
     */
    private static void updateString(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private static void updateWithFile(MessageDigest digest, File file) throws IOException {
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
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest yields 64
     * characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }
}
