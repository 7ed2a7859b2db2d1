package com.multi.appspace.runtime.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A guest service of one user that runs in the stub service of its process's slot. The record is
 * also the service's token: the stub attaches the guest service under it and names it in each
 * report.
 */
final class ServiceRecord extends Binder {
    final ServiceInfo info;
    final ComponentName component;
    final ProcessRecord process;
    final List<ConnectionRecord> connections = new ArrayList<>();
    final long activeSince = SystemClock.elapsedRealtime();
    long lastActivity = activeSince;
    /** Started (startService) and not stopped since. */
    boolean started;
    int lastStartId;
    /** The intent of the first bind, which the service's onBind and onUnbind get. */
    Intent bindIntent;
    /** What the service's onBind returned, once it is published. */
    IBinder binder;
    /** The service's onUnbind asked for onRebind at the next bind. */
    boolean rebind;
    int foregroundId;

    ServiceRecord(ServiceInfo info, ProcessRecord process) {
        this.info = info;
        this.component = new ComponentName(info.packageName, info.name);
        this.process = process;
    }
}
