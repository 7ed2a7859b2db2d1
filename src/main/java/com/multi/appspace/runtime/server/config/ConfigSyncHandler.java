package com.multi.appspace.runtime.server.config;

import android.os.Parcel;
import android.util.SparseArray;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.DeviceServiceStub;
import com.multi.appspace.runtime.os.RuntimePaths;
import com.multi.appspace.runtime.server.state.BackendSelector;
import com.multi.appspace.runtime.server.state.LegacySnapshot;
import com.multi.appspace.runtime.server.state.StateStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
class ConfigSyncHandler extends DeviceServiceStub {
    private static final int VERSION = 1;
    // File header written before the persisted data
    private static final char[] MAGIC = new char[]{'v', 's', 'a'};
    private final HyperStorageService service;
    private final StateStore store = new StateStore(SpaceRuntime.get().getContext());


    ConfigSyncHandler(HyperStorageService service) {
        super(RuntimePaths.getVirtualStorageConfigFile());
        this.service = service;
    }

    @Override
    public boolean onUpgrade(int oldVersion, int newVersion) {
        return false;
    }

    @Override
    public int getCurrentVersion() {
        return VERSION;
    }

    @Override
    public void onCorrupted() {

    }

    @Override
    public void load() {
        if (!BackendSelector.isSqliteBackend(SpaceRuntime.get().getContext())) {
            super.load();
            return;
        }
        SparseArray<HashMap<String, ConfigEntry>> hyperConfigs = service.getConfigs();
        // Clearing first makes the SQLite rows replace the in-memory configs instead of merging
        // with them.
        hyperConfigs.clear();
        for (LegacySnapshot.StorageProfile profile : store.loadVirtualStorage()) {
            HashMap<String, ConfigEntry> configs = hyperConfigs.get(profile.userId);
            if (configs == null) {
                configs = new HashMap<>();
                hyperConfigs.put(profile.userId, configs);
            }
            ConfigEntry configEntry = new ConfigEntry();
            configEntry.enabled = profile.enabled;
            // label carries the profile's volumeUuid, and save() maps it back the same way.
            configEntry.label = profile.volumeUuid;
            // If a user has the same package twice, the later profile overwrites the earlier one.
            configs.put(profile.packageName, configEntry);
        }
    }

    @Override
    public void readData(Parcel source) {
        SparseArray<HashMap<String, ConfigEntry>> hyperConfigs = service.getConfigs();
        int size = source.readInt();
        while (size-- > 0) {
            int user = source.readInt();
            // The ConfigEntry class loader is needed to unparcel the map's values.
            HashMap<String, ConfigEntry> value = source.readHashMap(ConfigEntry.class.getClassLoader());
            // This does not clear first. Users missing from the parcel keep any entries already in
            // memory.
            hyperConfigs.put(user, value);
        }
    }

    @Override
    public void save() {
        if (!BackendSelector.isSqliteBackend(SpaceRuntime.get().getContext())) {
            super.save();
            return;
        }
        SparseArray<HashMap<String, ConfigEntry>> hyperConfigs = service.getConfigs();
        List<LegacySnapshot.StorageProfile> profiles = new ArrayList<>();
        for (int i = 0; i < hyperConfigs.size(); i++) {
            int user = hyperConfigs.keyAt(i);
            HashMap<String, ConfigEntry> configEntries = hyperConfigs.valueAt(i);
            // Users with a null map are skipped and produce no profiles.
            if (configEntries != null) {
                for (Map.Entry<String, ConfigEntry> entry : configEntries.entrySet()) {
                    LegacySnapshot.StorageProfile profile = new LegacySnapshot.StorageProfile();
                    profile.userId = user;
                    profile.packageName = entry.getKey();
                    profile.enabled = entry.getValue().enabled;
                    profile.volumeUuid = entry.getValue().label;
                    profiles.add(profile);
                }
            }
        }
        store.saveVirtualStorage(profiles);
    }

    @Override
    public boolean verifyMagic(Parcel source) {
        // This reads the header in the same char-array form that writeMagic writes.
        char[] magic = source.createCharArray();
        return Arrays.equals(magic, MAGIC);
    }

    @Override
    public void writeMagic(Parcel dest) {
        dest.writeCharArray(MAGIC);
    }

    @Override
    public void writeData(Parcel s) {
        SparseArray<HashMap<String, ConfigEntry>> hyperConfigs = service.getConfigs();
        int size = hyperConfigs.size();
        s.writeInt(size);
        // Users are written from the highest index down. readData keys by user, so the order does
        // not matter.
        while (size-- > 0) {
            int user = hyperConfigs.keyAt(size);
            Map value = hyperConfigs.valueAt(size);
            s.writeInt(user);
            s.writeMap(value);
        }
    }
}
