package com.multi.appspace.runtime.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

/**
 * A guest activity as its process reported it: its component, the activity that started it
 * (caller; null when none), its token, and the task and process it runs in. ready is set once it
 * has resumed.
 */
class ActivityRecord {
    final ComponentName component;
    final ComponentName caller;
    final IBinder token;
    final Intent intent;
    final int userId;
    final int taskId;
    final ProcessRecord process;
    boolean ready;

    ActivityRecord(ComponentName component, ComponentName caller, IBinder token, Intent intent,
                   int userId, int taskId, ProcessRecord process) {
        this.component = component;
        this.caller = caller;
        this.token = token;
        this.intent = intent;
        this.userId = userId;
        this.taskId = taskId;
        this.process = process;
    }
}
