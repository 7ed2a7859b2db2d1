package com.multi.appspace.runtime.server.location;

import android.os.Binder;

/**
 * Virtual location of guest packages, registered as "virtual-loc".
 */
public class HyperLocationService extends Binder {
    private static final HyperLocationService INSTANCE = new HyperLocationService();

    private HyperLocationService() {
    }

    public static HyperLocationService get() {
        return INSTANCE;
    }

    /**
     * Returns the location fields of a per-package setting object this service stored in its
     * legacy file, or null for an object it does not know. The service has no such setting type
     * yet, so every object is unknown.
     */
    public static LegacyLocationView legacyViewOf(Object object) {
        return null;
    }

    /** The location fields of one legacy per-package setting. */
    public static final class LegacyLocationView {
        public int mode;
        public Object location;
        public Object cell;
        public Object allCells;
        public Object neighboringCells;
    }
}
