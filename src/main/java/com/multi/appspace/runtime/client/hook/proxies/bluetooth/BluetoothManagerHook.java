package com.multi.appspace.runtime.client.hook.proxies.bluetooth;

import android.bluetooth.IBluetoothManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "bluetooth_manager" service; its calls pass through, seen by the hook layer.
 */
public class BluetoothManagerHook extends ServiceHook {

    public BluetoothManagerHook() {
        super(IBluetoothManager.Stub.class, "bluetooth_manager");
    }
}
