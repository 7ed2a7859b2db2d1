package com.multi.appspace.runtime.client.hook.proxies.vibrator;

import android.os.IVibratorManagerService;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "vibrator_manager" service; its calls pass through, seen by the hook layer.
 */
public class VibratorManagerProxy extends ServiceHook {

    public VibratorManagerProxy() {
        super(IVibratorManagerService.Stub.class, "vibrator_manager");
    }
}
