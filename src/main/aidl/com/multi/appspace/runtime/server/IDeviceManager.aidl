package com.multi.appspace.runtime.server;

import com.multi.appspace.runtime.remote.DeviceInfo;

/**
 * Binder "device" of the runtime server: the device identity that a virtual user's guests see.
 */
interface IDeviceManager {
    DeviceInfo getDeviceInfo(int userId);
}
