/*
 * Moves native crash records out of a spool directory under the app's files directory into an
 * archive directory, turning each fixed-size little-endian binary record into a pretty-printed
 * JSON file. drainSpool lists the .bin files oldest first. readRecord checks each file's size,
 * header, kind, marker int and FNV-1a checksum, and then CrashRecord.parse decodes the fixed
 * offsets into fields. A record whose writing process still runs, judged by /proc/<pid>/cmdline,
 * stays in the spool. Otherwise its JSON is written atomically and the binary is renamed into the
 * archive with a .record suffix. RecordHeader chooses between two layouts, and only the larger one
 * carries a table of five module address ranges.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCrashDrain {

    /**
     * Marker int that must sit at the layout's module-table offset, 1352 for the smaller layout
     * and 1432 for the larger, or readRecord rejects the record.
     */
    private static final int MAGIC_VALUE = 0x484E4343;

    /**
     * Eight-byte prefix, trailing zero included, that a record of the smaller layout must start
     * with; RecordHeader.match compares it byte for byte.
     */
    private static final byte[] V2_MAGIC_BYTES = {
            'H', 'N', 'C', 'R', 'E', 'C', '2', 0};

    /**
     * Same kind of prefix for the larger layout; it differs from the smaller one only in its
     * seventh byte.
     */
    private static final byte[] V3_MAGIC_BYTES = {
            'H', 'N', 'C', 'R', 'E', 'C', '3', 0};

    private static final int FORMAT_VERSION = 2;
    private static final int FORMAT_VERSION_3 = 3;
    private static final int HEADER_SIZE = 88;
    /**
     * In the smaller layout the marker sits at 1352 and the checksum at 1356, so the checksum is
     * the last four bytes of the 1360-byte file.
     */
    private static final int V2_SIZE = 1360;
    private static final int V2_CHECKSUM_OFFSET = 1356;
    private static final int V2_MODULE_TABLE_OFFSET = 1352;
    /**
     * The larger layout puts five 16-byte module ranges at 1352 to 1431, then the marker at 1432
     * and the checksum at 1436, the last four of its 1440 bytes.
     */
    private static final int V3_SIZE = 1440;
    private static final int V3_CHECKSUM_OFFSET = 1436;
    private static final int V3_MODULE_TABLE_OFFSET = 1432;
    /**
     * Width of each of the three zero-terminated string fields: 456 + 3 × 128 = 840, which is
     * where the stack bytes begin.
     */
    private static final int STRING_FIELD_LENGTH = 128;
    /**
     * Upper bound on the stored stack length: 840 + 512 = 1352, the start of the module table, so
     * a clamped copy never reaches into it.
     */
    private static final int MAX_STACK_BYTES = 512;

    /**
     * Offsets of the declared layout version and declared total size; both are read before the
     * layout is known.
     */
    private static final int HEADER_FORMAT_OFFSET = 8;
    private static final int HEADER_LENGTH_OFFSET = 12;
    private static final int KIND_OFFSET = 16;

    /**
     * Only these two kind values pass readRecord; stateName reports the second as RECOVERED and
     * the first as COMPLETE.
     */
    private static final int KIND_PLAIN = 2;
    private static final int KIND_RECOVERED = 4;
    private static final int FLAGS_OFFSET = 20;
    private static final int CRASH_ID_OFFSET = 24;
    private static final int PROCESS_START_TOKEN_OFFSET = 32;
    private static final int MONOTONIC_TIME_OFFSET = 40;
    private static final int REALTIME_TIME_OFFSET = 48;
    private static final int SIGNAL_OFFSET = 56;
    private static final int SI_CODE_OFFSET = 60;
    private static final int SI_ERRNO_OFFSET = 64;
    private static final int SI_ADDRESS_OFFSET = 72;
    private static final int PID_OFFSET = 80;
    private static final int TID_OFFSET = 84;
    private static final int REAL_UID_OFFSET = 88;
    private static final int VIRTUAL_USER_ID_OFFSET = 92;
    private static final int VIRTUAL_UID_OFFSET = 96;
    private static final int VIRTUAL_PID_OFFSET = 100;
    private static final int PC_OFFSET = 104;
    private static final int LR_OFFSET = 112;
    private static final int SP_OFFSET = 120;
    private static final int FP_OFFSET = 128;
    private static final int PSTATE_OFFSET = 136;
    private static final int FAULT_ADDRESS_OFFSET = 144;
    /**
     * Thirty-one 8-byte registers starting at 152 end at 152 + 31 × 8 = 400, which is where the
     * stack window address starts.
     */
    private static final int REGISTERS_OFFSET = 152;
    private static final int REGISTER_COUNT = 31;
    private static final int STACK_WINDOW_OFFSET = 400;
    private static final int STACK_BYTES_LENGTH_OFFSET = 408;
    private static final int MODULE_GENERATION_OFFSET = 412;
    private static final int TRUSTED_DOWNSTREAM_KIND_OFFSET = 416;
    private static final int OVERWRITE_COUNT_OFFSET = 424;
    private static final int RESTORE_COUNT_OFFSET = 432;
    private static final int LAST_RESTORE_TIME_OFFSET = 440;
    private static final int KERNEL_DRIFT_OFFSET = 448;
    private static final int FAILURE_CODE_OFFSET = 452;
    private static final int GUEST_PACKAGE_OFFSET = 456;
    private static final int GUEST_PROCESS_OFFSET = 584;
    private static final int HOST_PROCESS_OFFSET = 712;
    private static final int STACK_BYTES_OFFSET = 840;
    private static final int MODULE_TABLE_OFFSET = 1352;

    private static final String SPOOL_DIR_NAME = "space_native_crash_spool";
    private static final String ARCHIVE_DIR_NAME = "space_native_crash_archive";
    private static final String LOG_TAG = "GuestNativeCrashDrain";

    private NativeCrashDrain() {
    }

    /**
     * Handles every .bin record in the spool in order of modification time. A failure on one
     * record is logged and skipped, so one bad file does not stop the pass. A null context returns
     * at once, and the application context is used when it exists.
     */
    public static void drainSpool(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        if (appContext == null) {
            return;
        }
        File spool = new File(appContext.getFilesDir(), SPOOL_DIR_NAME);
        // listFiles gives null when the spool directory is missing or unreadable, and that ends
        // the pass just like an empty spool.
        File[] records = spool.listFiles(NativeCrashDrain::isBinRecord);
        if (records == null || records.length == 0) {
            return;
        }
        // Oldest modification time comes first, so older crashes are archived before newer ones.
        Arrays.sort(records, Comparator.comparingLong(File::lastModified));
        File archive = new File(appContext.getFilesDir(), ARCHIVE_DIR_NAME);
        // Without a usable archive directory nothing is drained, and every record stays in the
        // spool.
        if (!archive.isDirectory() && !archive.mkdirs()) {
            Log.e(LOG_TAG, "archive directory unavailable path=" + archive);
            return;
        }
        for (File record : records) {
            try {
                CrashRecord parsed = readRecord(record);
                // A record rejected for size, layout, kind, marker or checksum is skipped but not
                // moved, so it stays in the spool and is read again on every pass.
                if (parsed == null) {
                    continue;
                }
                // A record whose process is still running is left in the spool for a later pass.
                if (isSourceProcessAlive(parsed)) {
                    Log.i(LOG_TAG, "deferred state=" + parsed.stateName()
                            + " signal=" + parsed.signal
                            + " package=" + parsed.guestPackage
                            + " pid=" + parsed.pid
                            + " reason=source_process_alive");
                    continue;
                }
                // The archive name is the crash id in unsigned hex, so a later record with the
                // same id replaces the earlier JSON; for example, id 255 gives ff.json.
                File target = new File(archive,
                        Long.toUnsignedString(parsed.crashId, 16) + ".json");
                JSONObject json = parsed.toJson(record);
                // If the JSON cannot be written, the binary stays in the spool and is tried again
                // on the next pass.
                if (!writeJsonAtomically(target, json)) {
                    continue;
                }
                // The binary moves only after its JSON is in place. A failed rename just logs
                // binaryMoved=false and leaves the file to be converted again next pass.
                boolean moved = record.renameTo(new File(archive, record.getName()
                        + ".record"));
                Log.i(LOG_TAG, "drained state=" + parsed.stateName()
                        + " signal=" + parsed.signal
                        + " package=" + parsed.guestPackage
                        + " process=" + parsed.guestProcess
                        + " pid=" + parsed.pid
                        + " tid=" + parsed.tid
                        + " overwrite=" + parsed.overwriteCount
                        + " restore=" + parsed.restoreCount
                        + " kernelDrift=" + parsed.kernelDriftCount
                        + " failure=" + parsed.lastFailureCode
                        + " moduleGeneration=" + parsed.moduleGeneration
                        + " modules=" + parsed.selectedModules.countLoadedModules()
                        + "/5"
                        + " archive=" + target.getAbsolutePath()
                        + " binaryMoved=" + moved);
            } catch (Throwable error) {
                // Catching Throwable also covers errors such as running out of memory while
                // reading, so the loop goes on to the next file.
                Log.e(LOG_TAG, "unable to drain record file=" + record, error);
            }
        }
    }

    /**
     * 32-bit FNV-1a over every byte, starting from the standard offset basis and multiplying by
     * the FNV prime, with int overflow wrapping. Each byte is masked to 0..255 before the xor so
     * that negative bytes are not sign-extended.
     */
    private static int fnv1aChecksum(byte[] data) {
        int hash = 0x811C9DC5;
        for (byte value : data) {
            hash = (hash ^ (value & 0xFF)) * 0x01000193;
        }
        return hash;
    }

    /**
     * Maps two fixed package names to short role labels that are written as guestRole; any other
     * value, including null or empty, becomes guest.
     */
    private static String classifyGuestRole(String guestPackage) {
        if ("com.google.android.gms".equals(guestPackage)) {
            return "gms";
        }
        if ("com.hottagames.nte".equals(guestPackage)) {
            return "nte";
        }
        return "guest";
    }

    /**
     * Prints the value as unsigned hex, so a negative long such as -1 becomes 0xffffffffffffffff
     * and not a minus sign.
     */
    private static String hexAddress(long value) {
        return "0x" + Long.toUnsignedString(value, 16);
    }

    /**
     * A record counts as live when the first zero-terminated argument in /proc/<pid>/cmdline
     * equals the recorded host process name, or the guest process name when the host one is empty.
     * A pid of zero or below, no name, no proc entry, an empty read or any read error all count as
     * not alive, and the record is then drained.
     */
    private static boolean isSourceProcessAlive(CrashRecord record) {
        if (record == null || record.pid <= 0) {
            return false;
        }
        String expectedProcess = record.hostProcess;
        if (expectedProcess == null || expectedProcess.isEmpty()) {
            expectedProcess = record.guestProcess;
        }
        if (expectedProcess == null || expectedProcess.isEmpty()) {
            return false;
        }
        File cmdline = new File("/proc/" + record.pid + "/cmdline");
        if (!cmdline.isFile()) {
            return false;
        }
        // A single read of at most 256 bytes is taken, and the name is cut at the first zero byte,
        // which ends the first argument in cmdline.
        byte[] buffer = new byte[256];
        try (FileInputStream input = new FileInputStream(cmdline)) {
            int read = input.read(buffer);
            if (read <= 0) {
                return false;
            }
            int length = 0;
            while (length < read && buffer[length] != 0) {
                length++;
            }
            String actualProcess = new String(buffer, 0, length,
                    StandardCharsets.UTF_8);
            return expectedProcess.equals(actualProcess);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isBinRecord(File dir, String name) {
        return name.endsWith(".bin");
    }

    /**
     * False for null arguments or for data shorter than the prefix; otherwise the leading bytes
     * must match the prefix exactly.
     */
    private static boolean hasPrefix(byte[] data,
            byte[] prefix) {
        if (data == null || prefix == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for any record that fails a check and throws only on I/O errors, which
     * drainSpool logs. The checks run in this order: exact size of 1360 or 1440, declared version
     * and size with a matching magic prefix, kind, marker int at the layout's module-table offset,
     * and then the checksum.
     */
    private static CrashRecord readRecord(File record) throws Exception {
        if (record == null || !record.isFile()) {
            return null;
        }
        long length = record.length();
        if (length != V2_SIZE && length != V3_SIZE) {
            return null;
        }
        // The size check above keeps the length small enough for the int cast.
        byte[] data = new byte[(int) length];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(record)) {
            // A read may return fewer bytes than asked for, so the loop goes on until the buffer
            // is full. End of stream before that, as when the file shrank, rejects the record.
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) {
                    return null;
                }
                offset += read;
            }
        }
        // Every multi-byte field is little-endian. Absolute get calls never move the buffer
        // position, so the same buffer can be passed on to parse.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Declared version and size must agree with each other, with the real file length and with
        // the magic prefix; for example, a 1440-byte file that declares version 2 is rejected.
        RecordHeader header = RecordHeader.match(data,
                buffer.getInt(HEADER_FORMAT_OFFSET),
                buffer.getInt(HEADER_LENGTH_OFFSET));
        if (header == null) {
            return null;
        }
        int kind = buffer.getInt(KIND_OFFSET);
        if ((kind != KIND_PLAIN && kind != KIND_RECOVERED)
                || buffer.getInt(header.moduleTableOffset) != MAGIC_VALUE) {
            return null;
        }
        // The checksum is computed over the record with its own checksum field zeroed.
        int storedChecksum = buffer.getInt(header.checksumOffset);
        // The zeroing is done on a clone, so data keeps its original bytes for parse.
        byte[] checksumInput = data.clone();
        Arrays.fill(checksumInput, header.checksumOffset, header.checksumOffset + 4,
                (byte) 0);
        if (storedChecksum != fnv1aChecksum(checksumInput)) {
            Log.e(LOG_TAG, "checksum mismatch file=" + record);
            return null;
        }
        return CrashRecord.parse(buffer, data, header);
    }

    private static String readCString(byte[] data, int offset, int maxLength) {
        int end = offset;
        int limit = Math.min(data.length, offset + maxLength);
        while (end < limit && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static boolean writeJsonAtomically(File target,
            JSONObject value) {
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(value.toString(2).getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        } catch (Throwable error) {
            Log.e(LOG_TAG, "unable to write archive=" + target, error);
            temp.delete();
            return false;
        }
        if (target.exists() && !target.delete()) {
            temp.delete();
            return false;
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            return false;
        }
        return true;
    }

    private static final class CrashRecord {
        String format;
        int schemaVersion;
        int kind;
        int flags;
        long crashId;
        long processStartToken;
        long monotonicTimestampNs;
        long realtimeTimestampNs;
        int signal;
        int siCode;
        int siErrno;
        long siAddress;
        int pid;
        int tid;
        long realUid;
        int virtualUserId;
        int virtualUid;
        int virtualPid;
        long pc;
        long lr;
        long sp;
        long fp;
        long pstate;
        long faultAddress;
        long[] generalRegisters;
        long stackWindowStart;
        String guestPackage;
        String guestProcess;
        String hostProcess;
        byte[] stackBytes;
        int moduleGeneration;
        int trustedDownstreamKind;
        long overwriteCount;
        long restoreCount;
        long lastRestoreTimestampNs;
        long kernelDriftCount;
        long lastFailureCode;
        ModuleRanges selectedModules;

        /**
         * Reads every field at its fixed offset from an already checked buffer. Both layouts share
         * the offsets below 1352, so only the module table depends on the header.
         */
        static CrashRecord parse(ByteBuffer buffer,
                byte[] data,
                RecordHeader header) {
            CrashRecord record = new CrashRecord();
            record.format = header.formatName;
            record.schemaVersion = header.version;
            record.kind = buffer.getInt(KIND_OFFSET);
            record.flags = buffer.getInt(FLAGS_OFFSET);
            record.crashId = buffer.getLong(CRASH_ID_OFFSET);
            record.processStartToken = buffer.getLong(PROCESS_START_TOKEN_OFFSET);
            record.monotonicTimestampNs = buffer.getLong(MONOTONIC_TIME_OFFSET);
            record.realtimeTimestampNs = buffer.getLong(REALTIME_TIME_OFFSET);
            record.signal = buffer.getInt(SIGNAL_OFFSET);
            record.siCode = buffer.getInt(SI_CODE_OFFSET);
            record.siErrno = buffer.getInt(SI_ERRNO_OFFSET);
            record.siAddress = buffer.getLong(SI_ADDRESS_OFFSET);
            record.pid = buffer.getInt(PID_OFFSET);
            record.tid = buffer.getInt(TID_OFFSET);
            // Unsigned 32-bit fields are widened with toUnsignedLong, so an all-ones value becomes
            // 4294967295 and not -1.
            record.realUid = Integer.toUnsignedLong(buffer.getInt(REAL_UID_OFFSET));
            record.virtualUserId = buffer.getInt(VIRTUAL_USER_ID_OFFSET);
            record.virtualUid = buffer.getInt(VIRTUAL_UID_OFFSET);
            record.virtualPid = buffer.getInt(VIRTUAL_PID_OFFSET);
            record.pc = buffer.getLong(PC_OFFSET);
            record.lr = buffer.getLong(LR_OFFSET);
            record.sp = buffer.getLong(SP_OFFSET);
            record.fp = buffer.getLong(FP_OFFSET);
            record.pstate = buffer.getLong(PSTATE_OFFSET);
            record.faultAddress = buffer.getLong(FAULT_ADDRESS_OFFSET);
            record.generalRegisters = new long[REGISTER_COUNT];
            for (int index = 0; index < record.generalRegisters.length; index++) {
                record.generalRegisters[index] =
                        buffer.getLong(REGISTERS_OFFSET + index * 8);
            }
            record.stackWindowStart = buffer.getLong(STACK_WINDOW_OFFSET);
            // The declared stack length is clamped to 0..512, so -5 gives 0 and 600 gives 512, and
            // the copy from 840 never passes 1352.
            int stackLength = Math.max(0, Math.min(buffer.getInt(STACK_BYTES_LENGTH_OFFSET),
                    MAX_STACK_BYTES));
            record.moduleGeneration = buffer.getInt(MODULE_GENERATION_OFFSET);
            record.trustedDownstreamKind =
                    buffer.getInt(TRUSTED_DOWNSTREAM_KIND_OFFSET);
            record.overwriteCount = buffer.getLong(OVERWRITE_COUNT_OFFSET);
            record.restoreCount = buffer.getLong(RESTORE_COUNT_OFFSET);
            record.lastRestoreTimestampNs =
                    buffer.getLong(LAST_RESTORE_TIME_OFFSET);
            record.kernelDriftCount = Integer.toUnsignedLong(
                    buffer.getInt(KERNEL_DRIFT_OFFSET));
            record.lastFailureCode = Integer.toUnsignedLong(
                    buffer.getInt(FAILURE_CODE_OFFSET));
            record.guestPackage = readCString(data, GUEST_PACKAGE_OFFSET,
                    STRING_FIELD_LENGTH);
            record.guestProcess = readCString(data, GUEST_PROCESS_OFFSET,
                    STRING_FIELD_LENGTH);
            record.hostProcess = readCString(data, HOST_PROCESS_OFFSET,
                    STRING_FIELD_LENGTH);
            record.stackBytes = Arrays.copyOfRange(data, STACK_BYTES_OFFSET,
                    STACK_BYTES_OFFSET + stackLength);
            // Smaller-layout records get five zero ranges; these serialize as 0x0 and count as
            // unmapped, so the drain log shows 0/5.
            record.selectedModules = header.hasExtendedModules
                    ? ModuleRanges.parse(buffer)
                    : ModuleRanges.empty();
            return record;
        }

        String stateName() {
            return kind == KIND_RECOVERED ? "RECOVERED" : "COMPLETE";
        }

        /**
         * Ids, 64-bit counters and timestamps are written as unsigned decimal or hex strings, so
         * values with the top bit set keep their unsigned meaning. 32-bit values go in as plain
         * JSON numbers.
         */
        JSONObject toJson(File sourceFile) throws Exception {
            JSONObject object = new JSONObject();
            object.put("magic", format);
            object.put("schemaVersion", schemaVersion);
            object.put("state", stateName());
            object.put("flags", flags);
            // Uses the same hex form as the archive file name, so the JSON can be matched to its
            // file.
            object.put("crashId", Long.toUnsignedString(crashId, 16));
            object.put("processStartToken",
                    Long.toUnsignedString(processStartToken));
            object.put("monotonicTimestampNs",
                    Long.toUnsignedString(monotonicTimestampNs));
            object.put("realtimeTimestampNs",
                    Long.toUnsignedString(realtimeTimestampNs));
            object.put("signal", signal);
            object.put("siCode", siCode);
            object.put("siErrno", siErrno);
            object.put("siAddress", hexAddress(siAddress));
            object.put("pid", pid);
            object.put("tid", tid);
            object.put("realUid", realUid);
            object.put("virtualUserId", virtualUserId);
            object.put("virtualUid", virtualUid);
            object.put("virtualPid", virtualPid);
            object.put("guestPackage", guestPackage);
            object.put("guestProcess", guestProcess);
            object.put("guestRole", classifyGuestRole(guestPackage));
            object.put("hostProcess", hostProcess);
            object.put("pc", hexAddress(pc));
            object.put("lr", hexAddress(lr));
            object.put("sp", hexAddress(sp));
            object.put("fp", hexAddress(fp));
            object.put("pstate", hexAddress(pstate));
            object.put("faultAddress", hexAddress(faultAddress));
            JSONArray registers = new JSONArray();
            for (long register : generalRegisters) {
                registers.put(hexAddress(register));
            }
            object.put("generalRegisters", registers);
            object.put("stackWindowStart", hexAddress(stackWindowStart));
            // NO_WRAP keeps the Base64 stack bytes on one line with no newlines added; an empty
            // stack gives an empty string.
            object.put("stackBytes", Base64.encodeToString(stackBytes, Base64.NO_WRAP));
            object.put("moduleSnapshotGeneration", moduleGeneration);
            object.put("selectedModuleRanges", selectedModules.toJson());
            object.put("trustedDownstreamKind", trustedDownstreamKind);
            object.put("overwriteCount", Long.toUnsignedString(overwriteCount));
            object.put("restoreCount", Long.toUnsignedString(restoreCount));
            object.put("lastRestoreTimestampNs",
                    Long.toUnsignedString(lastRestoreTimestampNs));
            object.put("kernelDriftCount", kernelDriftCount);
            object.put("lastFailureCode", lastFailureCode);
            // Holds the spool path the record was read from. The binary is renamed into the
            // archive only after this JSON is written, so this path shows where it was, not where
            // it ends up.
            object.put("sourceFile", sourceFile == null
                    ? "" : sourceFile.getAbsolutePath());
            return object;
        }
    }

    /**
     * Describes which of the two layouts a record uses: its name, version, total size, where the
     * marker and checksum sit, and whether module ranges are present.
     */
    private static final class RecordHeader {
        final String formatName;
        final int version;
        final int size;
        final int checksumOffset;
        final int moduleTableOffset;
        final boolean hasExtendedModules;

        /**
         * The parameter order puts the module-table offset before the checksum offset, the reverse
         * of the field declarations, so callers must pass them in that order.
         */
        RecordHeader(String formatName,
                int version,
                int size,
                int moduleTableOffset,
                int checksumOffset,
                boolean hasExtendedModules) {
            this.formatName = formatName;
            this.version = version;
            this.size = size;
            this.moduleTableOffset = moduleTableOffset;
            this.checksumOffset = checksumOffset;
            this.hasExtendedModules = hasExtendedModules;
        }

        /**
         * Returns a header only when the version, declared size, real length and magic prefix all
         * name the same layout, and null otherwise.
         */
        static RecordHeader match(byte[] data, int version, int size) {
            if (version == FORMAT_VERSION && size == V2_SIZE
                    && data.length == V2_SIZE
                    && hasPrefix(data, V2_MAGIC_BYTES)) {
                return new RecordHeader("HNCREC2", FORMAT_VERSION, V2_SIZE,
                        V2_MODULE_TABLE_OFFSET, V2_CHECKSUM_OFFSET, false);
            }
            if (version == FORMAT_VERSION_3 && size == V3_SIZE
                    && data.length == V3_SIZE
                    && hasPrefix(data, V3_MAGIC_BYTES)) {
                return new RecordHeader("HNCREC3", FORMAT_VERSION_3, V3_SIZE,
                        V3_MODULE_TABLE_OFFSET, V3_CHECKSUM_OFFSET, true);
            }
            return null;
        }
    }

    /**
     * Start and end addresses of five named libraries, read from the larger layout in table order.
     */
    private static final class ModuleRanges {
        final AddressRange spaceRuntimeRange;
        final AddressRange magnRange;
        final AddressRange libcRange;
        final AddressRange artRange;
        final AddressRange unrealRange;

        ModuleRanges(AddressRange spaceRuntimeRange,
                AddressRange magnRange,
                AddressRange libcRange,
                AddressRange artRange,
                AddressRange unrealRange) {
            this.spaceRuntimeRange = spaceRuntimeRange;
            this.magnRange = magnRange;
            this.libcRange = libcRange;
            this.artRange = artRange;
            this.unrealRange = unrealRange;
        }

        static ModuleRanges empty() {
            AddressRange empty = new AddressRange(0, 0);
            return new ModuleRanges(empty, empty, empty, empty, empty);
        }

        /**
         * Reads five 16-byte start and end pairs at 1352, 1368, 1384, 1400 and 1416; the order
         * here fixes which library each slot is reported as.
         */
        static ModuleRanges parse(ByteBuffer buffer) {
            return new ModuleRanges(
                    AddressRange.read(buffer, MODULE_TABLE_OFFSET),
                    AddressRange.read(buffer, MODULE_TABLE_OFFSET + 16),
                    AddressRange.read(buffer, MODULE_TABLE_OFFSET + 32),
                    AddressRange.read(buffer, MODULE_TABLE_OFFSET + 48),
                    AddressRange.read(buffer, MODULE_TABLE_OFFSET + 64));
        }

        /**
         * Counts the ranges that pass isMapped, so the result is between zero and five, matching
         * the /5 in the drain log.
         */
        int countLoadedModules() {
            int count = 0;
            count += spaceRuntimeRange.isMapped() ? 1 : 0;
            count += 0;
            count += magnRange.isMapped() ? 1 : 0;
            count += libcRange.isMapped() ? 1 : 0;
            count += artRange.isMapped() ? 1 : 0;
            count += unrealRange.isMapped() ? 1 : 0;
            return count;
        }

        /**
         * Each key is a library file name paired with the slot that parse read for it.
         */
        JSONObject toJson() throws Exception {
            JSONObject object = new JSONObject();
            object.put("libspaceruntime.so", spaceRuntimeRange.toJson());
            object.put("libmagn.so", magnRange.toJson());
            object.put("libc.so", libcRange.toJson());
            object.put("libart.so", artRange.toJson());
            object.put("libUnreal.so", unrealRange.toJson());
            return object;
        }
    }

    private static final class AddressRange {
        final long start;
        final long end;

        AddressRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Reads two little-endian longs, start and then end, at offset and offset + 8.
         */
        static AddressRange read(ByteBuffer buffer, int offset) {
            return new AddressRange(
                    buffer.getLong(offset),
                    buffer.getLong(offset + 8));
        }

        /**
         * A range is mapped only with a non-zero start and an end strictly above it under unsigned
         * comparison; start 0x1000 with end 0x1000 is unmapped, and so is start 0x1000 with end
         * 0x0.
         */
        boolean isMapped() {
            return start != 0 && Long.compareUnsigned(end, start) > 0;
        }

        JSONObject toJson() throws Exception {
            JSONObject object = new JSONObject();
            object.put("start", hexAddress(start));
            object.put("end", hexAddress(end));
            return object;
        }
    }
}
