package com.multi.appspace.runtime.client.hook.proxies.backup;

import android.app.backup.IBackupManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the "backup" service; its calls pass through, seen by the hook layer.
 */
public class BackupManagerProxy extends ServiceHook {

    public BackupManagerProxy() {
        super(IBackupManager.Stub.class, "backup");
    }
}
