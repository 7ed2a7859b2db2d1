package com.multi.appspace.runtime.server.am;

import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A guest process of one user: the stub process slot it runs in ("<host>:p" + vpid), its Android
 * pid once it has attached (0 before), and its virtual uid.
 */
class ProcessRecord {
    final String packageName;
    final String processName;
    final int userId;
    final int vpid;
    final int vuid;
    final String launchToken;
    final List<String> pkgList = new ArrayList<>();
    /** Names this record to a temp-process anchor's client, as the anchor's target. */
    final IBinder token = new Binder();
    int pid;

    ProcessRecord(String packageName, String processName, int userId, int vpid, int vuid,
                  String launchToken) {
        this.packageName = packageName;
        this.processName = processName;
        this.userId = userId;
        this.vpid = vpid;
        this.vuid = vuid;
        this.launchToken = launchToken;
        pkgList.add(packageName);
    }
}
