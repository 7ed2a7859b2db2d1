/*
 * Holds one task's activities in order, together with its user id, task id, affinity and the
 * intent that started it. buildDescriptor reports the last entry's component as the top activity
 * along with the intent's component, and returns null for an empty task. allReady checks every
 * entry's ready flag.
 */
package com.multi.appspace.runtime.server.am;

import android.content.ComponentName;
import android.content.Intent;

import com.multi.appspace.runtime.remote.TaskDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TaskRecord {
    public final List<ActivityRecord> entries = Collections.synchronizedList(new ArrayList<>());
    public int userId;
    public int taskId;
    public String affinity;
    public Intent intent;

    TaskRecord(int userId, int taskId, String affinity, Intent intent) {
        this.userId = userId;
        this.taskId = taskId;
        this.affinity = affinity;
        this.intent = intent;
    }

    TaskDescriptor buildDescriptor() {
        int size = entries.size();
        if (size <= 0) {
            return null;
        }
        ComponentName activityName = entries.get(size - 1).component;
        ComponentName taskAffinityComponentName = intent.getComponent();
        return new TaskDescriptor(this.userId, this.intent, taskAffinityComponentName, activityName);
    }

    public boolean allReady() {
        // An empty task counts as ready.
        boolean success = true;
        for (ActivityRecord item : this.entries) {
            if (!item.ready) {
                success = false;
            }
        }
        return success;
    }
}
