package com.multi.appspace.runtime.server.device;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.remote.DeviceInfo;
import com.multi.appspace.runtime.server.IDeviceManager;
import com.multi.appspace.runtime.server.state.StateStore;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Device identity manager of the runtime server for guest users, registered as "device". Each
 * user's identity is kept in runtime_state.db's device_profiles; a user's first request makes its
 * android id, which stays with the user from then on.
 */
public class HDeviceManagerService extends IDeviceManager.Stub {
    private static final String TAG = "HDeviceManagerService";
    private static final HDeviceManagerService INSTANCE = new HDeviceManagerService();
    private final SecureRandom random = new SecureRandom();

    private HDeviceManagerService() {
    }

    public static HDeviceManagerService get() {
        return INSTANCE;
    }

    /** The user's device identity; its android id is 16 hex digits, as Android's. */
    @Override
    public synchronized DeviceInfo getDeviceInfo(int userId) {
        StateStore store = new StateStore(SpaceRuntime.get().getContext());
        DeviceInfo info = store.loadDeviceInfo(userId);
        if (info == null) {
            info = new DeviceInfo();
            info.androidId = String.format(Locale.US, "%016x", random.nextLong());
            store.saveDeviceInfo(userId, info);
            LogHelper.info(TAG, "new device info for user %d androidId=%s", userId, info.androidId);
        }
        return info;
    }
}
