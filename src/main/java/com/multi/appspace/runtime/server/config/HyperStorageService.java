package com.multi.appspace.runtime.server.config;

import android.util.SparseArray;

import com.multi.appspace.runtime.server.IHyperStorageService;

import java.util.HashMap;

/**
 * Virtual-storage settings of guest packages, registered as "vs": per user, a map from package
 * name to its ConfigEntry (whether the virtual storage is on, and its path in the entry's label).
 * The settings are loaded when the service is created and saved through ConfigSyncHandler after
 * each change.
 */
public class HyperStorageService extends IHyperStorageService.Stub {
    private static HyperStorageService instance;

    private final SparseArray<HashMap<String, ConfigEntry>> configs = new SparseArray<>();
    private final ConfigSyncHandler syncHandler;

    private HyperStorageService() {
        syncHandler = new ConfigSyncHandler(this);
        syncHandler.load();
    }

    public static synchronized HyperStorageService get() {
        if (instance == null) {
            instance = new HyperStorageService();
        }
        return instance;
    }

    /** The live settings table, keyed by user id. */
    public SparseArray<HashMap<String, ConfigEntry>> getConfigs() {
        return configs;
    }

    @Override
    public synchronized String getVirtualStorage(String packageName, int userId) {
        ConfigEntry entry = findEntry(packageName, userId);
        return entry != null ? entry.label : null;
    }

    @Override
    public synchronized boolean isVirtualStorageEnable(String packageName, int userId) {
        ConfigEntry entry = findEntry(packageName, userId);
        return entry != null && entry.enabled;
    }

    @Override
    public synchronized void setVirtualStorage(String packageName, int userId, String path) {
        obtainEntry(packageName, userId).label = path;
        syncHandler.save();
    }

    @Override
    public synchronized void setVirtualStorageState(String packageName, int userId, boolean enable) {
        obtainEntry(packageName, userId).enabled = enable;
        syncHandler.save();
    }

    private ConfigEntry findEntry(String packageName, int userId) {
        HashMap<String, ConfigEntry> entries = configs.get(userId);
        return entries != null ? entries.get(packageName) : null;
    }

    private ConfigEntry obtainEntry(String packageName, int userId) {
        HashMap<String, ConfigEntry> entries = configs.get(userId);
        if (entries == null) {
            entries = new HashMap<>();
            configs.put(userId, entries);
        }
        ConfigEntry entry = entries.get(packageName);
        if (entry == null) {
            entry = new ConfigEntry();
            entries.put(packageName, entry);
        }
        return entry;
    }
}
