package com.multi.appspace.runtime.server.config;

import android.os.Binder;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * Virtual-storage settings of guest packages, registered as "vs": per user, a map from package
 * name to its ConfigEntry. The settings are loaded when the service is created and persisted
 * through ConfigSyncHandler.
 */
public class HyperStorageService extends Binder {
    private static HyperStorageService instance;

    private final SparseArray<HashMap<String, ConfigEntry>> configs = new SparseArray<>();

    private HyperStorageService() {
        new ConfigSyncHandler(this).load();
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
}
