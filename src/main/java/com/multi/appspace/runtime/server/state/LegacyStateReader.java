/*
 * Converts the state files of an older runtime layout into one LegacySnapshot, reading each known
 * file from a StateInventory in a fixed order: the UID map, then packages, accounts, jobs, device
 * profiles, storage configs and virtual locations. The UID map is Java-serialized and read through
 * a stream that accepts only a short list of class names; every other file is a raw Parcel image
 * that must start with the expected version (and, for packages and vss, a magic char array), hold
 * a bounded record count and be consumed exactly to its end. Any failure surfaces as an exception
 * from load, so later stages never run. A missing file simply leaves its part of the snapshot
 * empty.
 */
package com.multi.appspace.runtime.server.state;

import android.os.Parcel;
import android.os.PersistableBundle;
import android.util.SparseArray;

import com.multi.appspace.runtime.remote.DeviceInfo;
import com.multi.appspace.runtime.remote.vloc.Cell;
import com.multi.appspace.runtime.remote.vloc.Location;
import com.multi.appspace.runtime.server.accounts.AccountRecord;
import com.multi.appspace.runtime.server.location.HyperLocationService;
import com.multi.appspace.runtime.server.pm.HyperPackageEntry;
import com.multi.appspace.runtime.server.state.PackageUserState;
import com.multi.appspace.runtime.server.config.ConfigEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LegacyStateReader {
    /**
     * Compared against a length-prefixed char array read by Parcel.createCharArray, so the length
     * and each char must match.
     */
    private static final char[] packagesMagic = {'v', 'p', 'k', 'g'};
    /**
     * Each loader rejects its file unless the first int (after any magic) equals its version
     * constant exactly; no older or newer versions are accepted.
     */
    private static final int PACKAGES_VERSION = 3;
    private static final char[] vssMagic = {'v', 's', 'a'};
    private static final int ACCOUNT_LIST_VERSION = 1;
    private static final int DEVICE_INFO_VERSION = 1;
    private static final int JOB_LIST_VERSION = 1;
    private static final int VIRTUAL_LOC_VERSION = 1;
    private static final int VSS_VERSION = 1;

    /**
     * Stages run strictly in this order and share the one snapshot. If every stage completes, the
     * ORed bits total 0x7F (2, 1, 4, 8, 0x10, 0x20, 0x40). The UID stage must come before packages
     * because the check below relies on hasUidSource.
     */
    public LegacySnapshot load(StateInventory inventory) throws Exception {
        LegacySnapshot snapshot = new LegacySnapshot();
        loadUidListWithBackup(inventory.getFiles().get("uid-list.ini"), inventory.getFiles().get("uid-list.ini.bak"), snapshot);
        // Each completed stage sets its own bit in the loaded mask.
        snapshot.version |= 2;
        loadPackages(inventory.getFiles().get("packages.ini"), inventory.getRootDir(), snapshot);
        // Packages carry app ids that depend on the UID map, so package records with neither a
        // primary nor a backup UID file abort the load; an empty or absent packages.ini passes.
        if (!snapshot.packages.isEmpty() && !snapshot.hasUidSource) {
            throw new IOException("packages.ini contains records but no valid UID source exists");
        }
        snapshot.version |= 1;
        loadAccounts(inventory.getFiles().get("account-list.ini"), snapshot);
        snapshot.version |= 4;
        loadJobs(inventory.getFiles().get("job-list.ini"), snapshot);
        snapshot.version |= 8;
        loadDevices(inventory.getFiles().get("device-info.ini"), snapshot);
        snapshot.version |= 0x10;
        loadVss(inventory.getFiles().get("vss.ini"), snapshot);
        snapshot.version |= 0x20;
        loadVirtualLocations(inventory.getFiles().get("virtual-loc.ini"), snapshot);
        snapshot.version |= 0x40;
        return snapshot;
    }

    /**
     * Prefers the primary file and falls back to the backup only when the primary is absent or
     * fails to decode. With neither file present, the allocator starts at 10000, no shared users
     * are recorded and the source is "none".
     */
    private static void loadUidListWithBackup(File primary, File backup, LegacySnapshot snapshot) throws IOException {
        String source;
        if (isReadableFile(primary)) {
            try {
                readUidMap(primary, snapshot);
                snapshot.hasUidSource = true;
                snapshot.source = "primary";
                return;
            } catch (IOException primaryError) {
                // A failed primary read may already have added some shared users, so they are
                // dropped before the backup is read; the backup read also overwrites any allocator
                // value the primary set.
                snapshot.sharedUsers.clear();
                if (!isReadableFile(backup)) {
                    throw primaryError;
                }
            }
        }
        if (isReadableFile(backup)) {
            readUidMap(backup, snapshot);
            snapshot.hasUidSource = true;
            source = "backup";
        } else {
            snapshot.uidAllocator = 10000;
            snapshot.hasUidSource = false;
            source = "none";
        }
        snapshot.source = source;
    }

    private static void readUidMap(File file, LegacySnapshot snapshot) throws IOException {
        // The file stream is closed by hand if the ObjectInputStream constructor fails while
        // reading the stream header; after that, closing inputStream closes it too.
        FileInputStream fileStream = new FileInputStream(file);
        WhitelistObjectInputStream inputStream;
        try {
            inputStream = new WhitelistObjectInputStream(fileStream);
        } catch (IOException exception) {
            fileStream.close();
            throw exception;
        }
        try {
            // The layout is one int (the next UID to allocate) followed by one serialized map of
            // shared-user name to app id. An empty map yields no shared users but still counts as
            // a valid UID source.
            snapshot.uidAllocator = inputStream.readInt();
            Object object = inputStream.readObject();
            if (!(object instanceof Map)) {
                throw new IOException("uid-list.ini does not contain a map");
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                if (!(entry.getKey() instanceof String) || !(entry.getValue() instanceof Integer)) {
                    throw new IOException("uid-list.ini contains an invalid entry");
                }
                LegacySnapshot.SharedUser record = new LegacySnapshot.SharedUser();
                record.sharedUserName = (String) entry.getKey();
                record.appId = (Integer) entry.getValue();
                snapshot.sharedUsers.add(record);
            }
        } catch (ClassNotFoundException exception) {
            // Wrapping ClassNotFoundException as IOException lets loadUidListWithBackup's catch
            // handle it and try the backup.
            throw new IOException("Unable to decode uid-list.ini", exception);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Each record becomes one PackageEntry whose APK paths are derived from rootDir rather than
     * stored. For example, rootDir /r and package com.x give /r/data/app/com.x/base.apk.
     */
    private static void loadPackages(File file, File rootDir, LegacySnapshot snapshot) throws IOException {
        if (!isReadableFile(file)) return;
        Parcel parcel = readParcel(file);
        try {
            if (!Arrays.equals(parcel.createCharArray(), packagesMagic)) throw new IOException("packages.ini magic mismatch");
            if (parcel.readInt() != PACKAGES_VERSION) throw new IOException("packages.ini version mismatch");
            // readCount bounds the count to 0..1,000,000 before the loop, so a corrupt header
            // cannot drive a huge allocation loop.
            int count = readCount(parcel.readInt());
            for (int i = 0; i < count; i++) {
                // HyperPackageEntry consumes its own fields from the parcel, so records must be
                // read one after another in the order written.
                HyperPackageEntry record = new HyperPackageEntry(parcel);
                if (record.packageName == null || record.packageName.length() == 0) {
                    throw new IOException("packages.ini contains an empty package name");
                }
                LegacySnapshot.PackageEntry value = new LegacySnapshot.PackageEntry();
                value.packageName = record.packageName;
                value.appId = record.appId;
                // A guest's code lives under data/app/<package>/ of the legacy root.
                File apkDir = new File(rootDir, "data/app/" + record.packageName);
                value.apkPath = new File(apkDir, "base.apk").getPath();
                // Any non-zero appMode marks the entry as system, and any non-zero flags value
                // marks it debuggable.
                value.system = record.appMode != 0;
                value.firstInstallTime = record.firstInstallTime;
                value.lastUpdateTime = record.lastUpdateTime;
                value.debuggable = record.flags != 0;
                SparseArray<PackageUserState> states = record.userStates();
                // SparseArray iterates in ascending user-id order, so userStates is ordered by
                // user id.
                for (int state_index = 0; state_index < states.size(); state_index++) {
                    PackageUserState state = states.valueAt(state_index);
                    if (state == null) throw new IOException("packages.ini contains a null user state");
                    LegacySnapshot.PackageUserState userState = new LegacySnapshot.PackageUserState();
                    userState.userId = states.keyAt(state_index);
                    userState.installed = state.launched;
                    userState.hidden = state.hidden;
                    userState.stopped = state.installed;
                    value.userStates.add(userState);
                }
                // A null splitNames leaves the list empty. Each split sits beside base.apk.
                if (record.splitNames != null) {
                    for (String splitName : record.splitNames) {
                        // With apkDir /r/data/app/com.x, a split named config.en becomes
                        // /r/data/app/com.x/split_config.en.apk.
                        value.splitPaths.add(new File(apkDir, "split_" + splitName + ".apk").getPath());
                    }
                }
                snapshot.packages.add(value);
            }
            // Running on the parcel after the last record catches files that hold more records or
            // fields than the header count describes.
            checkNoTrailingBytes(parcel, "packages.ini");
        } finally {
            parcel.recycle();
        }
    }

    private static void loadAccounts(File file, LegacySnapshot snapshot) throws IOException {
        if (!isReadableFile(file)) return;
        Parcel parcel = readParcel(file);
        try {
            // The layout is a version int, a count, that many AccountRecord images, then one
            // trailing long stored as the snapshot timestamp.
            if (parcel.readInt() != ACCOUNT_LIST_VERSION) throw new IOException("account-list.ini version mismatch");
            int count = readCount(parcel.readInt());
            for (int i = 0; i < count; i++) {
                AccountRecord record = new AccountRecord(parcel);
                LegacySnapshot.AccountEntry value = new LegacySnapshot.AccountEntry();
                value.userId = record.userId;
                value.name = record.name;
                value.type = record.type;
                value.password = record.displayName;
                value.previousName = record.packageName;
                value.lastSyncTime = record.lastSyncTime;
                // Null maps in a record are skipped, leaving the corresponding snapshot maps empty
                // rather than failing.
                if (record.userData != null) value.authTokens.putAll(record.userData);
                if (record.visibility != null) value.userData.putAll(record.visibility);
                snapshot.accounts.add(value);
            }
            snapshot.timestamp = parcel.readLong();
            checkNoTrailingBytes(parcel, "account-list.ini");
        } finally {
            parcel.recycle();
        }
    }

    private static void loadJobs(File file, LegacySnapshot snapshot) throws IOException {
        if (!isReadableFile(file)) return;
        Parcel parcel = readParcel(file);
        try {
            if (parcel.readInt() != JOB_LIST_VERSION) throw new IOException("job-list.ini version mismatch");
            int count = readCount(parcel.readInt());
            for (int i = 0; i < count; i++) {
                LegacySnapshot.JobEntry value = new LegacySnapshot.JobEntry();
                // Each job is read field by field in this exact order, followed by an optional
                // PersistableBundle; a mismatch in order would misalign every later record.
                value.userId = parcel.readInt();
                value.packageName = parcel.readString();
                value.jobId = parcel.readInt();
                value.uid = parcel.readInt();
                value.serviceName = parcel.readString();
                PersistableBundle extras = parcel.readParcelable(PersistableBundle.class.getClassLoader());
                try {
                    if (extras != null) {
                        value.extras.addAll(JobExtrasCodec.toNodes(extras));
                    }
                    snapshot.jobs.add(value);
                } catch (JobExtrasCodec.UnsupportedValueException exception) {
                    // Jobs whose extras cannot be converted are only recorded by key.
                    snapshot.mode++;
                    // For example, user 0, package com.x and job 7 give the key "0/com.x/7". Such
                    // a job is not added to jobs and mode counts how many were skipped; toNodes
                    // throws before addAll runs, so no partial extras are kept.
                    snapshot.dexPaths.add(value.userId + "/" + value.packageName + "/" + value.jobId);
                }
            }
            checkNoTrailingBytes(parcel, "job-list.ini");
        } finally {
            parcel.recycle();
        }
    }

    private static void loadDevices(File file, LegacySnapshot snapshot) throws IOException {
        if (!isReadableFile(file)) return;
        Parcel parcel = readParcel(file);
        try {
            if (parcel.readInt() != DEVICE_INFO_VERSION) throw new IOException("device-info.ini version mismatch");
            int count = readCount(parcel.readInt());
            for (int i = 0; i < count; i++) {
                LegacySnapshot.DeviceProfile value = new LegacySnapshot.DeviceProfile();
                // A user id int precedes each DeviceInfo image, so the file interleaves ids and
                // records.
                value.userId = parcel.readInt();
                DeviceInfo record = new DeviceInfo(parcel);
                value.name = record.deviceId;
                value.model = record.androidId;
                value.brand = record.wifiMac;
                value.device = record.bluetoothMac;
                value.product = record.iccId;
                value.fingerprint = record.serial;
                value.serial = record.gmsAdId;
                snapshot.deviceProfiles.add(value);
            }
            checkNoTrailingBytes(parcel, "device-info.ini");
        } finally {
            parcel.recycle();
        }
    }

    private static void loadVss(File file, LegacySnapshot snapshot) throws IOException {
        if (!isReadableFile(file)) return;
        Parcel parcel = readParcel(file);
        try {
            // Magic and version are checked together and reported with one message.
            if (!Arrays.equals(parcel.createCharArray(), vssMagic) || parcel.readInt() != VSS_VERSION) {
                throw new IOException("vss.ini header mismatch");
            }
            int users = readCount(parcel.readInt());
            for (int user = 0; user < users; user++) {
                int user_id = parcel.readInt();
                // Each user section is a user id followed by a map of package name to ConfigEntry;
                // a null map adds nothing for that user but its id is still consumed.
                HashMap<String, ConfigEntry> stored = parcel.readHashMap(ConfigEntry.class.getClassLoader());
                if (stored == null) continue;
                for (Map.Entry<String, ConfigEntry> entry : stored.entrySet()) {
                    // A null key or value anywhere fails the whole file rather than skipping the
                    // entry.
                    if (entry.getKey() == null || entry.getValue() == null) {
                        throw new IOException("vss.ini contains a null config");
                    }
                    LegacySnapshot.StorageProfile value = new LegacySnapshot.StorageProfile();
                    // Each map entry becomes one StorageProfile, so a user with three packages
                    // yields three profiles sharing that user id.
                    value.userId = user_id;
                    value.packageName = entry.getKey();
                    value.enabled = entry.getValue().enabled;
                    value.volumeUuid = entry.getValue().label;
                    snapshot.storageProfiles.add(value);
                }
            }
            checkNoTrailingBytes(parcel, "vss.ini");
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Produces one LocationProfile for the global record and one per non-null entry of each user's
     * map.
     */
    private static void loadVirtualLocations(File file, LegacySnapshot snapshot) throws Exception {
        if (!isReadableFile(file)) return;
        Parcel parcel = readParcel(file);
        try {
            if (parcel.readInt() != VIRTUAL_LOC_VERSION) {
                throw new IOException("virtual-loc.ini version mismatch");
            }
            // The global record comes first, followed by per-user maps.
            addLocationRecord(snapshot, 0, -1, "",
                    readLocationRecord(parcel));
            int users = readCount(parcel.readInt());
            // Counts the users down; the count has already been bounded by readCount.
            for (; users > 0; users--) {
                int user_id = parcel.readInt();
                // Map values can be of any class the parcel holds; addLocationRecord sorts them
                // out, ignoring nulls and values that legacyViewOf cannot interpret.
                HashMap<String, Object> item = (HashMap<String, Object>) parcel.readHashMap(
                        LegacyStateReader.class.getClassLoader());
                if (item == null) continue;
                for (Map.Entry<String, Object> entry : item.entrySet()) {
                    addLocationRecord(snapshot, 1, user_id,
                            entry.getKey(), entry.getValue());
                }
            }
            checkNoTrailingBytes(parcel, "virtual-loc.ini");
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Field order here must match the file layout: mode, single cell, two typed cell lists, then
     * the location.
     */
    private static VirtualLocationRecord readLocationRecord(Parcel parcel) {
        VirtualLocationRecord record = new VirtualLocationRecord();
        record.mode = parcel.readInt();
        record.cell = parcel.readParcelable(Cell.class.getClassLoader());
        record.allCells = parcel.createTypedArrayList(Cell.CREATOR);
        record.neighboringCells = parcel.createTypedArrayList(Cell.CREATOR);
        record.location = parcel.readParcelable(Location.class.getClassLoader());
        return record;
    }

    private static void addLocationRecord(LegacySnapshot snapshot, int appId, int userId,
                                          String appName, Object object) throws Exception {
        // A null value, or a value with no legacy view, adds no profile at all.
        if (object == null) return;
        LegacySnapshot.LocationProfile record = new LegacySnapshot.LocationProfile();
        record.userId = appId;
        record.mode = userId;
        record.name = appName;
        if (object instanceof VirtualLocationRecord) {
            VirtualLocationRecord reflected = (VirtualLocationRecord) object;
            // Both branches copy the same five parts, so a profile looks the same whether it came
            // from the global record or a per-user map entry.
            record.priority = reflected.mode;
            record.position = convertArea(reflected.location);
            collectLocations(record.primaryCells, reflected.cell);
            collectLocations(record.neighborCells, reflected.allCells);
            collectLocations(record.historicalCells, reflected.neighboringCells);
        } else {
            HyperLocationService.LegacyLocationView cells = HyperLocationService.legacyViewOf(object);
            if (cells == null) return;
            record.priority = cells.mode;
            record.position = convertArea(cells.location);
            collectLocations(record.primaryCells, cells.cell);
            collectLocations(record.neighborCells, cells.allCells);
            collectLocations(record.historicalCells, cells.neighboringCells);
        }
        snapshot.locationProfiles.add(record);
    }

    /**
     * Accepts a single Cell or a List; non-Cell items in a list are skipped, and null or any other
     * type adds nothing.
     */
    private static void collectLocations(List<LegacySnapshot.LocationCell> output, Object object) {
        if (object instanceof Cell) {
            output.add(toLocationRecord((Cell) object));
        } else if (object instanceof List<?>) {
            for (Object item : (List<?>) object) {
                if (item instanceof Cell) output.add(toLocationRecord((Cell) item));
            }
        }
    }

    private static LegacySnapshot.LocationCell toLocationRecord(Cell cell) {
        LegacySnapshot.LocationCell record = new LegacySnapshot.LocationCell();
        // A flat field-by-field copy; no value is converted or checked.
        record.signal = cell.type; record.mobileCountryCode = cell.mcc; record.mobileNetworkCode = cell.mnc; record.primaryScramblingCode = cell.psc; record.locationAreaCode = cell.lac;
        record.cellId = cell.cid; record.cellType = cell.baseStationId; record.rssi = cell.systemId; record.timingAdvance = cell.networkId;
        return record;
    }

    private static LegacySnapshot.LocationCoordinates convertArea(Object object) {
        // Returns null for null or any non-Location value, leaving the profile without a position.
        if (!(object instanceof Location)) return null;
        Location area = (Location) object;
        LegacySnapshot.LocationCoordinates coordinates = new LegacySnapshot.LocationCoordinates();
        coordinates.latitude = area.latitude;
        coordinates.longitude = area.longitude;
        coordinates.altitude = area.altitude;
        coordinates.accuracy = area.accuracy;
        coordinates.speed = area.speed;
        coordinates.bearing = area.bearing;
        return coordinates;
    }

    /**
     * Returns a parcel positioned at offset 0 that the caller owns and must recycle, as every
     * loader does in its finally block.
     */
    private static Parcel readParcel(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            long file_length = file.length();
            // An empty file is rejected here, and a length above Integer.MAX_VALUE could not fit
            // in one byte array.
            if (file_length <= 0 || file_length > Integer.MAX_VALUE) {
                throw new IOException("Invalid legacy file length: " + file);
            }
            byte[] data = new byte[(int) file_length];
            int offset = 0;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full; for a 100-byte file, reads of 64 and then 36 end the loop, while a -1 before
            // that means the file shrank.
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) throw new IOException("Truncated legacy file: " + file);
                offset += read;
            }
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is reset for reading
            // from the start.
            parcel.setDataPosition(0);
            return parcel;
        } finally {
            input.close();
        }
    }

    private static int readCount(int raw_count) throws IOException {
        // Zero is allowed and makes the record loop run no times; -1 or 1,000,001 throw.
        if (raw_count < 0 || raw_count > 1000000) {
            throw new IOException("Invalid legacy record count: " + raw_count);
        }
        return raw_count;
    }

    private static boolean isReadableFile(File file) {
        return file != null && file.isFile();
    }

    private static void checkNoTrailingBytes(Parcel parcel, String file_name) throws IOException {
        // dataAvail is the number of bytes between the current position and the end, so any
        // non-zero value means the reader consumed less than the file holds.
        if (parcel.dataAvail() != 0) {
            throw new IOException(file_name + " has trailing bytes: " + parcel.dataAvail());
        }
    }

    // Only lets the map, string and number classes of uid-list.ini be deserialized.
    static final class WhitelistObjectInputStream extends ObjectInputStream {
        WhitelistObjectInputStream(FileInputStream stream) throws IOException {
            super(stream);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass descriptor) throws IOException, ClassNotFoundException {
            // resolveClass runs for each class descriptor in the stream, so any name outside this
            // list fails with IOException before super loads a class.
            String name = descriptor.getName();
            if (!"java.util.HashMap".equals(name) && !"java.util.LinkedHashMap".equals(name)
                    && !"java.lang.String".equals(name) && !"java.lang.Integer".equals(name)
                    && !"java.lang.Number".equals(name) && !"java.lang.Object".equals(name)
                    && !"[Ljava.lang.Object;".equals(name)) {
                throw new IOException("Unexpected class in uid-list.ini: " + name);
            }
            return super.resolveClass(descriptor);
        }
    }

    /**
     * Holds the global location record in the same shape legacyViewOf exposes, so
     * addLocationRecord can copy either kind the same way.
     */
    private static final class VirtualLocationRecord {
        int mode;
        Cell cell;
        List<Cell> allCells;
        List<Cell> neighboringCells;
        Location location;
    }
}
